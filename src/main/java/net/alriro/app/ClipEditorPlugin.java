/*
 * Exposes video picking and trimming to the web layer. pick copies a chosen document into
 * ClipFiles on a background executor and returns its UUID handle. restore and release check or
 * delete such sources. cut runs one Transformer export at a time, tracked by activeID, transformer
 * and activeCall. discard and destroy cancel the running export through stop and delete its
 * output.
 */
package net.alriro.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "ClipEditor")
public final class ClipEditorPlugin extends Plugin {
  /**
   * A single thread, so imports run one after another. shutdownNow in handleOnDestroy interrupts
   * the running one.
   */
  private final ExecutorService picker = Executors.newSingleThreadExecutor();
  private ClipFiles files;
  /**
   * Volatile because the picker thread reads it after handleOnDestroy sets it.
   */
  private volatile boolean destroyed;
  /**
   * A non-null value means a trim is running, and cut rejects new trims until it clears.
   */
  private String activeID;
  private Transformer transformer;
  private PluginCall activeCall;

  @Override public void load() {
    try {
      files = new ClipFiles(getContext().getCacheDir());
      files.prune();
    } catch (IOException error) {
      Log.e("ClipEditor", "Could not initialize clip storage", error);
      files = null;
    }
  }

  @PluginMethod public void pick(PluginCall call) {
    if (files == null) { call.reject("local_storage_failed"); return; }
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType("video/*");
    try { startActivityForResult(call, intent, "picked"); } catch (RuntimeException error) { call.reject("video_picker_failed", error); }
  }

  @ActivityCallback private void picked(PluginCall call, ActivityResult result) {
    if (call == null) return;
    // A cancelled picker resolves with no data instead of rejecting.
    if (result.getResultCode() != Activity.RESULT_OK) { call.resolve(); return; }
    Uri source = result.getData() == null ? null : result.getData().getData();
    String authority = getContext().getPackageName() + ".fileprovider";
    // Only accept external content URIs, never the app's own file provider.
    if (source == null || !"content".equals(source.getScheme()) || authority.equals(source.getAuthority())) {
      call.reject("video_picker_failed");
      return;
    }
    picker.execute(() -> {
      File imported = null;
      try {
        ContentResolver resolver = getContext().getContentResolver();
        String name = "video";
        try (Cursor metadata = resolver.query(source, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
          if (metadata != null && metadata.moveToFirst() && !metadata.isNull(0)) name = metadata.getString(0);
        }
        try (InputStream input = resolver.openInputStream(source)) {
          if (input == null) throw new IOException("source_unavailable");
          // If maxBytes is absent it defaults to 0, so importSource throws invalid_size_limit,
          // which is reported as video_picker_failed.
          imported = files.importSource(input, call.getData().optLong("maxBytes", 0));
        }
        // If the plugin was destroyed during the copy, the file just imported is deleted by the
        // catch block below.
        if (destroyed) throw new InterruptedIOException();
        JSObject response = new JSObject();
        response.put("id", imported.getName());
        response.put("path", imported.getAbsolutePath());
        response.put("name", name);
        response.put("size", imported.length());
        call.resolve(response);
      } catch (Exception error) {
        ClipFiles.remove(imported);
        // Only the size-limit failure keeps its own code. Every other failure becomes
        // video_picker_failed.
        String code = "video_clip_too_large".equals(error.getMessage()) ? error.getMessage() : "video_picker_failed";
        call.reject(code, error);
      }
    });
  }

  @PluginMethod public void restore(PluginCall call) {
    try {
      File source = files.source(call.getString("id"));
      // The draft counts as available only if its length still equals the size the caller
      // recorded. A missing size defaults to -1, which never matches.
      boolean available = source.isFile() && source.length() == call.getData().optLong("size", -1);
      // Refreshing the timestamp makes prune treat this source as recent.
      if (available && !source.setLastModified(System.currentTimeMillis())) {
        Log.w("ClipEditor", "Could not refresh draft timestamp");
      }
      call.resolve(new JSObject().put("available", available));
    } catch (RuntimeException error) {
      // An id that is not a UUID makes named throw IllegalArgumentException, which lands here.
      call.reject("invalid_clip_handle", error);
    }
  }

  @PluginMethod public void release(PluginCall call) {
    try {
      ClipFiles.remove(files.source(call.getString("id")));
      call.resolve();
    } catch (RuntimeException error) {
      call.reject("invalid_clip_handle", error);
    }
  }

  @PluginMethod public void cut(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (destroyed || files == null || activeID != null) { call.reject("video_trim_failed"); return; }
      File input = null;
      File output = null;
      String id = call.getString("id");
      try {
        input = files.source(call.getString("source"));
        output = files.output(id);
        long start = call.getData().optLong("start", -1);
        long end = call.getData().optLong("end", -1);
        // The range is in milliseconds and may span at most 15000. For example, start 2000 with
        // end 17000 passes, but end 17001 fails. An existing output file means this id was already
        // used.
        if (!input.isFile() || start < 0 || end <= start || end - start > 15_000 || output.exists()) {
          throw new IOException("invalid_clip_range");
        }
        // Effectively final copy that the listener callbacks capture.
        File saved = output;
        activeID = id;
        activeCall = call;
        transformer = ClipTransformer.start(getContext(), Uri.fromFile(input), start, end, output, new Transformer.Listener() {
          @Override public void onCompleted(Composition composition, ExportResult result) {
            // Callbacks for a trim that stop already cleared are ignored, so the call is never
            // settled twice.
            if (!id.equals(ClipEditorPlugin.this.activeID)) return;
            clearActive();
            call.resolve(new JSObject().put("path", saved.getAbsolutePath()));
          }

          @Override public void onError(Composition composition, ExportResult result, ExportException error) {
            if (!id.equals(ClipEditorPlugin.this.activeID)) return;
            clearActive();
            ClipFiles.remove(saved);
            call.reject("video_trim_failed", error);
          }
        });
      } catch (Exception error) {
        // Cleanup happens only if this call had become active. Otherwise a failure from validation
        // must not delete a file that belongs to someone else.
        if (id != null && id.equals(activeID)) {
          clearActive();
          ClipFiles.remove(files.output(id));
        }
        call.reject("video_trim_failed", error);
      }
    });
  }

  private void clearActive() {
    activeID = null;
    transformer = null;
    activeCall = null;
  }

  /**
   * Ids that do not belong to the running trim are ignored.
   */
  private void stop(String id) {
    if (!id.equals(activeID)) return;
    Transformer running = transformer;
    PluginCall call = activeCall;
    // State is cleared before cancel, so listener callbacks fail the id check. The pending cut
    // call is rejected even if cancel throws.
    clearActive();
    try { running.cancel(); } finally { call.reject("video_trim_cancelled"); }
  }

  @PluginMethod public void discard(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      try {
        String id = call.getString("id");
        File output = files.output(id);
        // The output is removed even if stopping throws. Discarding an idle id only deletes its
        // file.
        try { stop(id); } finally { ClipFiles.remove(output); }
        call.resolve();
      } catch (RuntimeException error) {
        call.reject("video_trim_failed", error);
      }
    });
  }

  @Override protected void handleOnDestroy() {
    // Set first so an import already in flight sees it and deletes its result.
    destroyed = true;
    picker.shutdownNow();
    String id = activeID;
    if (id != null) {
      try { stop(id); } finally { ClipFiles.remove(files.output(id)); }
    }
    super.handleOnDestroy();
  }
}

/*
 * Provides the Android side of delivering a finished video file for plugins that extend it.
 * exportVideo picks one of three routes: on Android 10 and later an unshared video is copied into
 * the shared Movies collection; a share opens a chooser on a staged copy; otherwise the user picks
 * a destination through the document creator, whose result arrives in videoDocumentCreated. Staged
 * copies live in per-export folders under the cache and are pruned after a day. Every copy checks
 * that the byte count matches the source length, and failures are logged and reported with a code
 * that says whether sharing or saving failed.
 */
package net.alriro.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.ActivityCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class VideoExportPlugin extends Plugin {
  private static final String TAG = "VideoExport";
  /**
   * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
   */
  private static final long SHARE_RETENTION_MS = 24L * 60 * 60 * 1000;
  /**
   * A single thread, so background tasks from this class and its subclasses run one at a time in
   * submission order.
   */
  protected final ExecutorService worker = Executors.newSingleThreadExecutor();

  protected final void exportVideo(PluginCall call, File source, String name) {
    // A missing share option counts as false.
    boolean share = Boolean.TRUE.equals(call.getBoolean("share"));
    if (!source.isFile() || source.length() == 0) {
      call.reject("Video file unavailable", "video_export_source_missing");
      return;
    }
    // Any name not ending in .webm is treated as MP4.
    String mimeType = name.endsWith(".webm") ? "video/webm" : "video/mp4";
    try {
      // Android 10+ saves straight to the gallery; otherwise the user picks a document
      if (!share && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        saveToMovies(getContext().getContentResolver(), source, name, mimeType);
        resolveSaved(call, true);
        return;
      }
      // Staging runs on the calling thread; only the intent launch moves to the UI thread.
      File staged = stage(getContext(), source, name);
      getActivity().runOnUiThread(() -> {
        try {
          if (share) {
            getActivity().startActivity(Intent.createChooser(shareIntent(getContext(), staged, mimeType), null));
            // The call resolves as soon as the chooser is shown, without a saved flag, and the
            // staged copy is left for the retention sweep.
            call.resolve();
            return;
          }
          // The staged path travels in the call data because the activity callback receives only
          // the call and the result.
          call.getData().put("stagedVideo", staged.getAbsolutePath());
          startActivityForResult(call, new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mimeType)
            .putExtra(Intent.EXTRA_TITLE, name), "videoDocumentCreated");
        } catch (Exception error) {
          removeStage(staged);
          rejectExport(call, share, error);
        }
      });
    } catch (Exception error) {
      rejectExport(call, share, error);
    }
  }

  static File stage(Context context, File source, String name) throws IOException {
    File directory = new File(context.getCacheDir(), "video-delivery");
    // The second isDirectory check accepts a folder that appeared between the first check and
    // mkdirs.
    if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
      throw new IOException("Video delivery directory unavailable");
    }
    File[] directories = directory.listFiles();
    if (directories == null) throw new IOException("Could not read video delivery directory");
    // Drop staged copies older than the retention period
    long expiration = System.currentTimeMillis() - SHARE_RETENTION_MS;
    // Each entry is expected to be a per-export folder; removing its files also removes the folder
    // once it is empty.
    for (File stale : directories) {
      if (stale.lastModified() >= expiration) continue;
      File[] files = stale.listFiles();
      if (files != null) for (File file : files) removeStage(file);
    }
    // A fresh random folder keeps the given file name while avoiding clashes with other staged
    // copies.
    directory = new File(directory, UUID.randomUUID().toString());
    if (!directory.mkdir()) throw new IOException("Could not stage video");
    File destination = new File(directory, name);
    try (FileInputStream input = new FileInputStream(source);
         OutputStream output = new FileOutputStream(destination)) {
      copy(input, output, source.length());
      return destination;
    } catch (IOException error) {
      // A partial copy is removed together with its folder before the error propagates.
      removeStage(destination);
      throw error;
    }
  }

  static Intent shareIntent(Context context, File file, String mimeType) {
    // The authority is the package name plus .fileprovider, so the file is served as a content URI
    // through that provider rather than by path.
    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    Intent intent = new Intent(Intent.ACTION_SEND)
      .setType(mimeType)
      .putExtra(Intent.EXTRA_STREAM, uri)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // The URI is also set as clip data so the read grant applies when the intent passes through a
    // chooser.
    intent.setClipData(ClipData.newRawUri("", uri));
    return intent;
  }

  static Uri saveToMovies(ContentResolver resolver, File source, String name, String mimeType) throws IOException {
    ContentValues values = new ContentValues();
    values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
    values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
    values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Edito");
    // IS_PENDING 1 hides the entry from other apps until it is complete.
    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
    Uri uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
    if (uri == null) throw new IOException("Could not create gallery entry");
    try {
      copyTo(resolver, source, uri);
      values.clear();
      values.put(MediaStore.MediaColumns.IS_PENDING, 0);
      // Exactly one row must be published; otherwise the entry is treated as failed and deleted
      // below.
      if (resolver.update(uri, values, null, null) != 1) throw new IOException("Could not publish gallery entry");
      return uri;
    } catch (Exception error) {
      try {
        // Cleanup failures are logged or attached as suppressed errors, so the original error is
        // the one that propagates.
        if (resolver.delete(uri, null, null) != 1) Log.w(TAG, "Pending gallery entry not removed");
      } catch (Exception cleanupError) {
        error.addSuppressed(cleanupError);
      }
      throw error;
    }
  }

  private static void copyTo(ContentResolver resolver, File source, Uri uri) throws IOException {
    long expected = source.length();
    try (FileInputStream input = new FileInputStream(source);
         OutputStream output = resolver.openOutputStream(uri, "w")) {
      // openOutputStream can return null; try-with-resources still closes the input stream.
      if (output == null) throw new IOException("Could not open video destination");
      copy(input, output, expected);
    }
  }

  private static void copy(FileInputStream input, OutputStream output, long expected) throws IOException {
    byte[] buffer = new byte[64 * 1024];
    long copied = 0;
    int read;
    while ((read = input.read(buffer)) != -1) {
      output.write(buffer, 0, read);
      copied += read;
    }
    // An empty source always fails; for example, a 1000-byte source passes only if exactly 1000
    // bytes were read and written.
    if (expected <= 0 || copied != expected) throw new IOException("Incomplete video export");
  }

  @ActivityCallback
  private void videoDocumentCreated(PluginCall call, ActivityResult result) {
    // With no call there is no staged path and no caller to answer, so nothing is done.
    if (call == null) return;
    worker.execute(() -> {
      File source = new File(call.getString("stagedVideo", ""));
      Uri document = result.getData() == null ? null : result.getData().getData();
      // Cancelling or returning no document resolves with saved false instead of rejecting.
      boolean selected = result.getResultCode() == Activity.RESULT_OK && document != null;
      try {
        if (selected) copyTo(getContext().getContentResolver(), source, document);
        resolveSaved(call, selected);
      } catch (Exception error) {
        try {
          // A partly written document is deleted so the chosen location is not left holding an
          // incomplete video.
          if (!DocumentsContract.deleteDocument(getContext().getContentResolver(), document)) {
            Log.w(TAG, "Incomplete video document not removed");
          }
        } catch (Exception cleanupError) {
          error.addSuppressed(cleanupError);
        }
        rejectExport(call, false, error);
      } finally {
        // The staged copy is removed in every outcome, including cancellation.
        removeStage(source);
      }
    });
  }

  private static void resolveSaved(PluginCall call, boolean saved) {
    JSObject data = new JSObject();
    data.put("saved", saved);
    call.resolve(data);
  }

  // Deletes the staged file and its now empty parent directory
  private static void removeStage(File staged) {
    if (staged.exists() && !staged.delete()) {
      Log.w(TAG, "Could not remove video delivery file");
    }
    File directory = staged.getParentFile();
    // The directory delete only succeeds when it is empty; a directory that remains is logged.
    if (directory != null && !directory.delete() && directory.isDirectory()) {
      Log.w(TAG, "Could not remove video delivery directory");
    }
  }

  private static void rejectExport(PluginCall call, boolean share, Exception error) {
    Log.w(TAG, share ? "Could not present video share" : "Could not save video", error);
    // The error code tells the caller which route failed.
    call.reject("Android video export failed", share ? "video_export_share_failed" : "video_export_save_failed");
  }

  @Override
  protected void handleOnDestroy() {
    // Stops the worker from accepting new tasks; tasks already queued still run.
    worker.shutdown();
    super.handleOnDestroy();
  }
}

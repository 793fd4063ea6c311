/*
 * A Capacitor plugin that exports an image file found under the app's photo-library-v1 files
 * folder. shareCopy copies the file into a share cache folder under a fixed name and returns its
 * file URI. save opens the system create-document picker, and the saved callback then copies the
 * file into the chosen document. Every source path goes through
 * PhotoLibraryFiles.forOwnedPath(root, path).owned(path), and a failure there rejects the call.
 * Copies run on one background thread, so exports happen one at a time, off the plugin's calling
 * thread.
 */
package net.alriro.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "SaveImage")
public class SaveImagePlugin extends Plugin {
  /**
   * The single worker thread is shut down in handleOnDestroy.
   */
  private final ExecutorService exports = Executors.newSingleThreadExecutor();

  @PluginMethod
  public void shareCopy(PluginCall call) {
    String path = call.getString("path", "");
    String name = call.getString("name", "");
    // Only the exact names edito.jpg, edito.png and edito.webp pass, so the target stays directly
    // in the share folder and a repeat share of the same type overwrites the earlier copy.
    if (!name.matches("edito\\.(jpg|png|webp)")) {
      call.reject("Invalid image export");
      return;
    }
    exports.execute(() -> {
      try {
        File root = new File(getContext().getFilesDir(), "photo-library-v1");
        File source = PhotoLibraryFiles.forOwnedPath(root, path).owned(path);
        File directory = new File(getContext().getCacheDir(), "share");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("No share folder");
        File target = new File(directory, name);
        // FileOutputStream truncates an existing target before the copy.
        try (InputStream input = new FileInputStream(source);
             OutputStream output = new FileOutputStream(target)) {
          byte[] data = new byte[64 * 1024];
          for (int read; (read = input.read(data)) > 0;) output.write(data, 0, read);
        }
        JSObject result = new JSObject();
        result.put("uri", Uri.fromFile(target).toString());
        call.resolve(result);
      } catch (Exception error) {
        call.reject("Share copy failed");
      }
    });
  }

  @PluginMethod
  public void save(PluginCall call) {
    String path = call.getString("path", "");
    String name = call.getString("name", "photo.png");
    // The default photo.png fails this pattern, so a call without a valid name is rejected.
    if (!name.matches("photo-[a-f0-9]{8}\\.(jpg|png|webp)")) {
      call.reject("Invalid image export");
      return;
    }
    File source;
    try {
      File root = new File(getContext().getFilesDir(), "photo-library-v1");
      // The path is resolved before the picker opens, so a missing file is reported without
      // showing any UI.
      source = PhotoLibraryFiles.forOwnedPath(root, path).owned(path);
    } catch (Exception error) {
      call.reject("Export no longer available");
      return;
    }
    // The MIME type follows the extension; given the pattern, the image/jpeg fallback is reached
    // only for .jpg.
    String type = name.endsWith(".png")
      ? "image/png"
      : name.endsWith(".webp") ? "image/webp" : "image/jpeg";
    // Saves the resolved absolute path in the call data, where saved reads it back after the
    // picker returns.
    call.getData().put("source", source.getAbsolutePath());
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType(type);
    intent.putExtra(Intent.EXTRA_TITLE, name);
    try {
      startActivityForResult(call, intent, "saved");
    } catch (Exception error) {
      call.reject("Document picker unavailable");
    }
  }

  @ActivityCallback
  private void saved(PluginCall call, ActivityResult result) {
    // Without a call there is nobody to resolve or reject, so the result is dropped.
    if (call == null) return;
    exports.execute(() -> {
      File root = new File(getContext().getFilesDir(), "photo-library-v1");
      File source;
      try {
        // The stored path is resolved again with the same check, so a file that vanished while the
        // picker was open is rejected.
        source = PhotoLibraryFiles.forOwnedPath(root, call.getString("source", ""))
          .owned(call.getString("source", ""));
      } catch (Exception error) {
        call.reject("Export no longer available");
        return;
      }
      // A cancelled picker is not an error; report that nothing was saved.
      if (result.getResultCode() != Activity.RESULT_OK
        || result.getData() == null
        || result.getData().getData() == null) {
        JSObject response = new JSObject();
        response.put("saved", false);
        call.resolve(response);
        return;
      }
      // Opens the picked document in write mode; a null stream is turned into an error so the call
      // is rejected.
      try (OutputStream output = getContext().getContentResolver().openOutputStream(result.getData().getData(), "w");
        InputStream input = new FileInputStream(source)) {
        if (output == null) throw new IOException("No output stream");
        byte[] data = new byte[64 * 1024];
        for (int read; (read = input.read(data)) != -1;) output.write(data, 0, read);
        output.flush();
        JSObject response = new JSObject();
        response.put("saved", true);
        call.resolve(response);
      } catch (Exception error) {
        call.reject("Could not save image");
      }
    });
  }

  @Override
  protected void handleOnDestroy() {
    // Lets queued copies finish but accepts no new ones.
    exports.shutdown();
    super.handleOnDestroy();
  }
}

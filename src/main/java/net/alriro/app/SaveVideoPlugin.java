/*
 * Receives a video from the web layer in Base64 chunks and writes it to one cache file before
 * handing it to the shared export flow. A session runs begin, then any number of append calls,
 * then finish or discard, each call carrying the id that begin returned. The fields hold the
 * single active session, and every method runs its body on the inherited single-thread worker, so
 * they are read and changed in call order.
 */
package net.alriro.app;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

@CapacitorPlugin(name = "SaveVideo")
public class SaveVideoPlugin extends VideoExportPlugin {
  private File file;
  /**
   * Byte count promised in begin; append never lets the file grow past it, and finish requires an
   * exact match.
   */
  private long expected;
  /**
   * Empty means no session is open; begin refuses a second session while it is set.
   */
  private String id = "";
  private String name = "";

  private File folder() {
    return new File(getContext().getCacheDir(), "video-export");
  }
  /**
   * The session is forgotten before the delete, so a failed delete still leaves the plugin ready
   * for a new begin while the error is reported.
   */
  private void clear() throws IOException {
    File target = file;
    file = null;
    id = "";
    if (target != null && target.exists() && !target.delete()) throw new IOException("Cleanup failed");
  }

  /**
   * An empty id never matches, so calls made before begin or after finish or discard fail.
   */
  private boolean matches(PluginCall call) {
    return !id.isEmpty() && id.equals(call.getString("id"));
  }

  @PluginMethod
  public void begin(final PluginCall call) {
    worker.execute(() -> {
      try {
        if (!id.isEmpty()) { call.reject("Video export busy"); return; }
        long size = call.getInt("size", 0).longValue();
        String fileName = call.getString("name", "");
        String type = call.getString("mime", "");
        // Accept up to 128 MiB with a file name whose extension matches the MIME type
        if (size <= 0 || size > 134217728 || !fileName.matches("video-[a-f0-9]{8}\\.(mp4|webm)") || !((fileName.endsWith(".mp4") && type.equals("video/mp4")) || (fileName.endsWith(".webm") && type.equals("video/webm")))) {
          call.reject("Invalid video"); return;
        }
        File directory = folder();
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
        // Every leftover file in the folder is deleted first, so only the new session's file
        // occupies it; any file that cannot be deleted aborts the begin.
        File[] list = directory.listFiles();
        if (list == null) throw new IOException();
        for (File old : list) if (!old.delete()) throw new IOException();
        // Keep 32 MiB of free space beyond the video itself
        if (directory.getUsableSpace() < size + 33554432) throw new IOException();
        // The id is set only after all checks pass, and the catch resets it if file creation then
        // fails.
        id = UUID.randomUUID().toString();
        name = fileName;
        expected = size;
        file = new File(directory, name);
        if (!file.createNewFile()) throw new IOException();
        JSObject result = new JSObject();
        result.put("id", id);
        call.resolve(result);
      } catch (Exception error) {
        id = "";
        call.reject("Cannot prepare video export");
      }
    });
  }

  @PluginMethod
  public void append(final PluginCall call) {
    worker.execute(() -> {
      try {
        if (!matches(call)) throw new IOException();
        String encoded = call.getString("data", "");
        // 262144 Base64 characters decode to at most 196608 bytes, which bounds each chunk.
        if (encoded.length() > 262144) throw new IOException();
        byte[] part = Base64.decode(encoded, Base64.NO_WRAP);
        // Example: with expected 1000 and 900 bytes already on disk, a 200-byte chunk is rejected
        // and the file is left unchanged.
        if (file.length() + part.length > expected) throw new IOException();
        try (FileOutputStream output = new FileOutputStream(file, true)) {
          output.write(part);
        }
        call.resolve();
      } catch (Exception error) {
        call.reject("Cannot write video export");
      }
    });
  }

  @PluginMethod
  public void finish(final PluginCall call) {
    worker.execute(() -> {
      try {
        if (!matches(call) || file.length() != expected) throw new IOException();
        // exportVideo resolves or rejects the call itself once it has copied the file, so the
        // session ends here and the next begin deletes the file.
        exportVideo(call, file, name);
        id = "";
      } catch (Exception error) {
        call.reject("Video export incomplete", "video_export_source_missing");
      }
    });
  }

  @PluginMethod
  public void discard(final PluginCall call) {
    worker.execute(() -> {
      try {
        // A wrong or stale id still resolves, so repeated discards succeed from the caller's side.
        if (matches(call)) clear();
        call.resolve();
      } catch (Exception error) {
        call.reject("Video cleanup failed");
      }
    });
  }
}

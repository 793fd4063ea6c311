/*
 * Manages the clip-sources and clip-exports cache directories. Imported videos are copied into
 * sources under random UUID names, with a size cap. prune trims both directories at startup.
 * source and output turn caller-supplied handles into paths only when they have UUID form.
 */
package net.alriro.app;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

final class ClipFiles {
  /**
   * Upper bound accepted for the caller's maxBytes.
   */
  static final long MAX_BYTES = 300_000_000;
  private final File sources;
  private final File outputs;

  ClipFiles(File cacheRoot) throws IOException {
    sources = directory(cacheRoot, "clip-sources");
    outputs = directory(cacheRoot, "clip-exports");
  }

  private static File directory(File parent, String name) throws IOException {
    File value = new File(parent, name);
    // The second isDirectory check covers a directory created between the first check and mkdirs.
    if (!value.isDirectory() && !value.mkdirs() && !value.isDirectory()) throw new IOException("local_storage_failed");
    return value;
  }

  static void remove(File file) {
    if (file != null && file.exists() && !file.delete()) {
      Log.w("ClipEditor", "Could not remove temporary clip file");
    }
  }

  // Drops all exports and keeps at most four sources younger than a week.
  void prune() throws IOException {
    File[] completedExports = outputs.listFiles();
    File[] retainedSources = sources.listFiles();
    if (completedExports == null || retainedSources == null) throw new IOException("local_storage_failed");
    for (File completedExport : completedExports) remove(completedExport);
    // Sources are sorted newest first, so the index test below keeps the four most recently
    // modified.
    Arrays.sort(retainedSources, Comparator.comparingLong(File::lastModified).reversed());
    long oldest = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
    for (int index = 0; index < retainedSources.length; index++) {
      if (index >= 4 || retainedSources[index].lastModified() < oldest) remove(retainedSources[index]);
    }
  }

  File importSource(InputStream input, long maxBytes) throws IOException {
    if (maxBytes <= 0 || maxBytes > MAX_BYTES) throw new IOException("invalid_size_limit");
    File destination = new File(sources, UUID.randomUUID().toString());
    boolean complete = false;
    try {
      long received = 0;
      try (OutputStream output = new FileOutputStream(destination)) {
        byte[] buffer = new byte[65536];
        while (true) {
          int bytes = input.read(buffer);
          if (bytes == -1) break;
          // Interruption comes from picker.shutdownNow and aborts the copy with
          // InterruptedIOException.
          if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
          received += bytes;
          // The limit is checked before writing. For example, with maxBytes 100, reads of 64 and
          // 40 bytes reach 104 and throw without writing the second chunk.
          if (received > maxBytes) throw new IOException("video_clip_too_large");
          output.write(buffer, 0, bytes);
        }
      }
      if (received == 0) throw new IOException("video_clip_empty");
      complete = true;
      return destination;
    } finally {
      // Any failure, including an empty source, deletes the partial file.
      if (!complete) remove(destination);
    }
  }

  private File named(File root, String id) {
    // Only lowercase UUID strings pass, the form importSource produces, so ids cannot contain path
    // separators.
    if (id == null || !id.matches("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}")) {
      throw new IllegalArgumentException("invalid_clip_handle");
    }
    return new File(root, id);
  }

  File source(String id) { return named(sources, id); }
  File output(String id) { return named(outputs, id); }
}

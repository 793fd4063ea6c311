/*
 * Keeps camera capture files as id.jpg inside a per-scope directory under camera-captures,
 * creating that directory on construction. Every id is checked before it becomes a path.
 */
package net.alriro.app;

import java.io.File;
import java.io.IOException;

final class CameraCaptureFiles {
  private final File root;

  CameraCaptureFiles(File parent, String scope) throws IOException {
    if (scope == null || !scope.matches("[a-f0-9]{64}")) throw new IOException("invalid_library_scope");
    // The root is canonicalized so that the parent comparison in file matches canonical children.
    root = new File(new File(parent, "camera-captures"), scope).getCanonicalFile();
    if (!root.mkdirs() && !root.isDirectory()) throw new IOException("local_storage_failed");
  }

  String begin() throws IOException {
    String id = PhotoLibraryFiles.id();
    // createNewFile returns false if a file with this id already exists, so a duplicate id fails
    // instead of reusing the file.
    if (!file(id).createNewFile()) throw new IOException("local_storage_failed");
    return id;
  }

  File file(String id) throws IOException {
    if (id == null || !id.matches("[a-f0-9]{32}")) throw new IOException("invalid_library_handle");
    File value = new File(root, id + ".jpg").getCanonicalFile();
    // The resolved file must sit directly inside the scope directory.
    if (!root.equals(value.getParentFile())) throw new IOException("invalid_library_handle");
    return value;
  }

  void discard(String id) throws IOException {
    File value = file(id);
    if (value.exists() && !value.delete()) throw new IOException("local_delete_failed");
  }
}

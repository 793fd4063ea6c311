/*
 * Manages one chunked upload into a PhotoLibraryFiles entry. The constructor checks the scope and
 * declared size, then opens an entry. Chunks must arrive in index order, and finish succeeds only
 * once exactly the declared byte count has arrived. Any rejected or failed chunk marks the
 * transfer failed, so every later append or finish throws.
 */
package net.alriro.app;

import java.io.File;
import java.io.IOException;

final class BinaryTransfer {
  final String scope;
  final PhotoLibraryFiles files;
  final String id;
  private final long expected;
  private long received;
  /**
   * Index the next chunk must carry. It starts at 0 and rises by one per accepted chunk.
   */
  private int sequence;
  private long lastWrite = System.nanoTime();
  private boolean closed;
  private boolean failed;

  BinaryTransfer(PhotoLibraryFiles files, String scope, long expected) throws IOException {
    if (scope == null || !scope.matches("[a-f0-9]{64}") || expected < 0 || expected > PhotoLibraryFiles.MAX_BYTES) throw new IOException("invalid_library_handle");
    this.files = files;
    this.scope = scope;
    this.expected = expected;
    this.id = files.begin();
  }

  // A transfer goes stale one minute after its last chunk.
  boolean expired() { return System.nanoTime() - lastWrite > 60_000_000_000L; }

  void append(int index, byte[] value) throws IOException {
    // A chunk may not pass the declared total. For example, with expected 100 and received 90, a
    // 20-byte chunk fails the transfer.
    if (closed || failed || expired() || index != sequence || value.length == 0 || value.length > 256 * 1024 || received + value.length > expected) {
      failed = true;
      throw new IOException("incomplete_artifact");
    }
    try {
      files.append(id, value);
      received += value.length;
      sequence += 1;
      lastWrite = System.nanoTime();
    } catch (IOException failure) {
      failed = true;
      throw failure;
    }
  }

  File finish() throws IOException {
    if (closed || failed || expired() || received != expected) throw new IOException("incomplete_artifact");
    closed = true;
    return files.finish(id, expected, null);
  }

  void abort() throws IOException {
    closed = true;
    files.abort(id);
  }
}

/*
 * Keeps staged and finished binary artifacts in the staging and artifacts subfolders of a private
 * root directory. A write starts as an empty staged file named by a random 32-hex id and grows by
 * append. finish checks its size and optional SHA-256 before renaming it into artifacts. Finished
 * artifacts are later named by full path, which owned, delete and discardUnreferenced check
 * against the artifacts folder. forOwnedPath rebuilds an instance from such a path.
 */
package net.alriro.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class PhotoLibraryFiles {
	public static final long MAX_BYTES = 193_048_576L;
	final File root;
	final File staging;
	final File artifacts;
	public PhotoLibraryFiles(File privateDir) throws IOException {
		root = privateDir.getCanonicalFile();
		staging = new File(root, "staging");
		artifacts = new File(root, "artifacts");
		// mkdirs returns false when the folder already exists, so this fails only if no directory
		// is there afterwards.
		if (!staging.mkdirs() && !staging.isDirectory()) throw new IOException("local_storage_failed");
		if (!artifacts.mkdirs() && !artifacts.isDirectory()) throw new IOException("local_storage_failed");
	}
	/**
	 * A random UUID without dashes gives 32 lowercase hex digits, the only form valid accepts.
	 */
	static String id() { return UUID.randomUUID().toString().replace("-", ""); }
	private static void valid(String id) throws IOException {
		// Restricting ids to 32 hex digits keeps them plain file names directly inside staging.
		if (id == null || !id.matches("[a-f0-9]{32}")) throw new IOException("invalid_library_handle");
	}
	public String begin() throws IOException {
		String id = id();
		// Creates the empty staged file and syncs it before the id is returned.
		try (var output = new FileOutputStream(staged(id))) { output.getFD().sync(); }
		return id;
	}

	public File staged(String id) throws IOException {
		valid(id);
		return new File(staging, id);
	}

	public void abort(String id) throws IOException {
		File file = staged(id);
		if (file.exists() && !file.delete()) throw new IOException("local_delete_failed");
	}
	private File artifactPath(String handle) throws IOException {
		if (handle == null) throw new IOException("invalid_library_handle");
		// Canonicalising resolves ".." segments and links before the parent check. A handle must
		// therefore name a 32-hex file directly inside artifacts, though it need not exist here.
		File file = new File(handle).getCanonicalFile();
		if (!artifacts.equals(file.getParentFile()) || !file.getName().matches("[a-f0-9]{32}")) throw new IOException("invalid_library_handle");
		return file;
	}
	public File owned(String handle) throws IOException {
		File file = artifactPath(handle);
		if (!file.isFile()) throw new IOException("invalid_library_handle");
		return file;
	}
	public void discardUnreferenced(Collection<String> handles, Collection<String> retained) throws IOException {
		// Every retained and listed handle is validated before anything is deleted, so one bad
		// handle deletes nothing. A failed delete stops the loop, and earlier files are already
		// gone.
		Set<File> keep = new HashSet<>();
		for (String handle : retained) keep.add(artifactPath(handle));
		Set<File> owned = new LinkedHashSet<>();
		for (String handle : handles) owned.add(owned(handle));
		for (File file : owned) if (!keep.contains(file) && !file.delete()) throw new IOException("local_delete_failed");
	}
	public void append(String id, byte[] bytes) throws IOException {
		// Chunks above 262144 bytes are rejected. The staged file must still exist from begin, and
		// the running total may not pass MAX_BYTES.
		if (bytes.length > 256 * 1_024) throw new IOException("unbounded_chunk");
		File file = staged(id);
		if (!file.isFile() || file.length() + bytes.length > MAX_BYTES) throw new IOException("local_export_too_large");
		try (FileOutputStream output = new FileOutputStream(file, true)) { output.write(bytes); }
	}
	public String hash(File file) throws IOException {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			try (InputStream input = new FileInputStream(file)) {
				byte[] buffer = new byte[64 * 1_024];
				// Streams the file in 64 KiB blocks; the digest is returned as 64 lowercase hex
				// digits.
				for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
			}
			StringBuilder value = new StringBuilder();
			for (byte item : digest.digest()) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
			return value.toString();
		} catch (NoSuchAlgorithmException e) { throw new IOException(e); }
	}
	public File finish(String id, long expectedBytes, String expectedHash) throws IOException {
		File file = staged(id);
		// A negative expectedBytes skips the exact-length check, and a null expectedHash skips the
		// digest check.
		if (!file.isFile() || file.length() > MAX_BYTES || expectedBytes >= 0 && file.length() != expectedBytes) throw new IOException("incomplete_artifact");
		// The hex texts are compared with MessageDigest.isEqual, so expectedHash matches only in
		// lowercase.
		if (expectedHash != null && !MessageDigest.isEqual(hash(file).getBytes(StandardCharsets.US_ASCII), expectedHash.getBytes(StandardCharsets.US_ASCII))) throw new IOException("artifact_digest_mismatch");
		// Reopens in append mode and writes nothing, only to sync the data before the rename.
		try (FileOutputStream output = new FileOutputStream(file, true)) { output.getFD().sync(); }
		File promoted = new File(artifacts, id);
		// An existing artifact with the same id is never overwritten.
		if (promoted.exists() || !file.renameTo(promoted)) throw new IOException("local_storage_failed");
		return promoted;
	}
	public static PhotoLibraryFiles forOwnedPath(File privateDir, String path) throws IOException {
		File file = new File(path).getCanonicalFile();
		File root = file.getParentFile() == null ? null : file.getParentFile().getParentFile();
		// For a path like privateDir/<64 hex>/artifacts/<32 hex>, root is the grandparent. Its
		// name must be 64 hex digits, and its parent must be privateDir.
		if (root == null || !root.getName().matches("[a-f0-9]{64}") || !root.getParentFile().getCanonicalFile().equals(privateDir.getCanonicalFile())) throw new IOException("invalid_library_handle");
		// The constructor creates both subfolders if they are missing. owned then confirms that
		// the path exists inside this root's artifacts folder.
		var files = new PhotoLibraryFiles(root); files.owned(path); return files;
	}
	/**
	 * Only an existing artifact directly inside artifacts can be deleted.
	 */
	public void delete(String path) throws IOException { if (!owned(path).delete()) throw new IOException("local_delete_failed"); }
}

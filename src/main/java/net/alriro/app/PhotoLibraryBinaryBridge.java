/*
 * Receives binary chunks that script in the allowed origin's main frame posts through the
 * "editoBinaryWrite" web message listener, and appends them to staged transfers held in active.
 * Native code opens a transfer with begin. The page then streams chunks tagged with the transfer
 * id and a sequence number, and each chunk is acknowledged with a JSON reply. Native code claims
 * the transfer with take. Chunks are handled one at a time on the executor, and close aborts open
 * transfers and stops further replies.
 */
package net.alriro.app;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class PhotoLibraryBinaryBridge {
	/**
	 * False when the WebView lacks listener or ArrayBuffer messaging, or when registration threw;
	 * begin then always refuses.
	 */
	final boolean available;
	private final WebView view;
	private final String origin;
	private final Executor executor;
	/**
	 * Open transfers keyed by their id; begin keeps at most two at once.
	 */
	private final Map<String, BinaryTransfer> active = new HashMap<>();
	/**
	 * Set while one chunk is being processed; a chunk that arrives in the meantime is dropped and
	 * its sender gets no acknowledgement.
	 */
	private final AtomicBoolean queued = new AtomicBoolean();
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Read by executor tasks and main-thread callbacks, so work still pending after close fails
	 * and posts no reply.
	 */
	private volatile boolean destroyed;
	PhotoLibraryBinaryBridge(WebView view, String origin, Executor executor) {
		this.view = view;
		this.origin = origin;
		this.executor = executor;
		boolean supported = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER);
		if (supported) try {
			WebViewCompat.addWebMessageListener(view, "editoBinaryWrite", Collections.singleton(origin), this::receive);
		} catch (IllegalArgumentException | UnsupportedOperationException e) {
			supported = false;
			Log.w("PhotoLibrary", "Binary messaging unavailable", e);
		}
		available = supported;
	}
	/**
	 * Accepts only main-frame messages whose source, as a string, exactly equals the expected
	 * origin.
	 */
	static boolean allowed(String expected, Uri source, boolean main) { return main && expected.equals(source.toString()); }
	// Message layout: 16-byte transfer id, 4-byte big-endian sequence, then the chunk payload.
	private void receive(WebView ignored, WebMessageCompat message, Uri source, boolean isMainFrame, JavaScriptReplyProxy reply) {
		if (!allowed(origin, source, isMainFrame) || message.getType() != WebMessageCompat.TYPE_ARRAY_BUFFER) return;
		byte[] data = message.getArrayBuffer();
		// At least 21 bytes means the 20-byte header plus one payload byte. The upper bound is
		// 262144 (256 KiB) plus the header, which matches the chunk cap in
		// PhotoLibraryFiles.append.
		if (data == null || data.length < 21 || data.length > 262164 || !queued.compareAndSet(false, true)) return;
		executor.execute(() -> {
			String id = "";
			int sequence = -1;
			String error = null;
			try {
				StringBuilder builder = new StringBuilder(32);
				// Renders the 16 id bytes as 32 lowercase hex digits, the form used as keys in
				// active.
				for (int i = 0; i < 16; i++) builder.append(String.format(Locale.ROOT, "%02x", data[i] & 0xff));
				id = builder.toString();
				// ByteBuffer reads big-endian by default.
				sequence = ByteBuffer.wrap(data, 16, 4).getInt();
				BinaryTransfer transfer = active.get(id);
				if (destroyed || transfer == null) throw new IOException("invalid_library_handle");
				transfer.append(sequence, Arrays.copyOfRange(data, 20, data.length));
			} catch (Exception e) { error = e.getMessage() == null ? "local_storage_failed" : e.getMessage(); }
			finally { queued.set(false); }
			// The reply is {id, sequence}, plus error when the chunk failed. Exception messages
			// serve as error codes, with local_storage_failed used when a message is null.
			String payload; try {
				JSONObject response = new JSONObject().put("id", id).put("sequence", sequence);
				if (error != null) response.put("error", error); payload = response.toString();
			} catch (Exception e) { return; }
			// Posted from the main thread, and skipped once closed.
			main.post(() -> { if (!destroyed) reply.postMessage(payload); });
		});
	}
	BinaryTransfer begin(PhotoLibraryFiles files, String scope, long capacity) throws IOException {
		if (!available || destroyed) throw new IOException("local_storage_failed");
		Iterator<BinaryTransfer> iterator = active.values().iterator();
		// Expired transfers are aborted and dropped before counting, so stale ones do not hold the
		// two slots.
		while (iterator.hasNext()) { BinaryTransfer transfer = iterator.next(); if (transfer.expired()) { transfer.abort(); iterator.remove(); } }
		if (active.size() >= 2) throw new IOException("local_storage_failed");
		BinaryTransfer transfer = new BinaryTransfer(files, scope, capacity);
		active.put(transfer.id, transfer);
		return transfer;
	}
	/**
	 * Removing the entry hands the transfer to the caller. A wrong scope leaves it in place and
	 * reports an invalid handle.
	 */
	BinaryTransfer take(String id, String scope) throws IOException {
		BinaryTransfer transfer = active.get(id);
		if (transfer == null || !transfer.scope.equals(scope)) throw new IOException("invalid_library_handle");
		active.remove(id);
		return transfer;
	}
	void close() {
		// Set first, so chunks already queued on the executor fail and their replies are
		// suppressed.
		destroyed = true;
		for (BinaryTransfer transfer : active.values()) try { transfer.abort(); } catch (IOException e) { Log.w("PhotoLibrary", "Staging cleanup failed", e); }
		active.clear();
		// Listener removal is posted to the main thread, where WebView calls are made.
		if (available) main.post(() -> WebViewCompat.removeWebMessageListener(view, "editoBinaryWrite"));
	}
}

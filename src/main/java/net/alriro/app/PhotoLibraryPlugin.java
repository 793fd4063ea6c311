/*
 * Exposes a per-scope local photo library to the web layer through Capacitor: record reads and
 * writes, staged file creation (Base64 chunks or the binary bridge), imports from the gallery, the
 * picker and the camera, and guarded network uploads and downloads. Every storage call goes
 * through execute, which queues work on one serial thread and first points the shared files and
 * store fields at the caller's scope, opening and reconciling that scope once. Staged files are
 * finished and then both directories are fsynced before results report path, size, mime and hash.
 * Network transfers run on a separate pool, keyed by scope and transfer id, with cancellation and
 * deadlines tracked by NetworkTransfer.
 */
package net.alriro.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.system.Os;
import android.system.OsConstants;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "camera" alias declared here is the one takePhoto checks and requests, with
 * photoCameraPermission as the callback.
 */
@CapacitorPlugin(
    name = "PhotoLibrary",
    permissions = {
        @Permission(alias = "camera", strings = { Manifest.permission.CAMERA })
    }
)
public final class PhotoLibraryPlugin extends Plugin {
    // Body of a storage call, run on the database thread after the scope is selected; its result
    // resolves the call and any exception's message becomes the rejection code.
    interface Work {
        JSObject run() throws Exception;
    }

    // Serial thread for all storage work, binary bridge work and shutdown cleanup; the plain
    // HashMap, HashSet and the files and store fields below need no locking because every use
    // shown here runs on it.
    private final ExecutorService database = Executors.newSingleThreadExecutor();
    // Two threads, so at most two network transfers run at once and further ones wait in the
    // queue.
    private final ExecutorService transfers = Executors.newFixedThreadPool(2);
    // Given to each NetworkTransfer for its deadline and also used to run cancellations off the
    // calling thread.
    private final ScheduledExecutorService transferDeadlines = Executors.newScheduledThreadPool(2);
    // Keyed "scope:transferID"; putIfAbsent in transfer makes a second transfer with the same key
    // fail instead of replacing the first.
    private final ConcurrentMap<String, NetworkTransfer> activeTransfers =
        new ConcurrentHashMap<>();
    // Stores opened so far, one per scope; entries are never removed and are closed only on
    // destroy.
    private final Map<String, PhotoLibraryStore> stores = new HashMap<>();
    // Scopes whose reconcile has completed; a scope is added only after reconcile returns without
    // throwing.
    private final Set<String> initialized = new HashSet<>();
    // Both fields point at the most recently selected scope and are reassigned by every execute,
    // so they are only meaningful inside a Work that runs after selectScope.
    private PhotoLibraryFiles files;
    private PhotoLibraryStore store;
    private PhotoLibraryBinaryBridge binary;
    // Volatile because it is set by takePhoto and cleared by the captured callback, which can run
    // on different threads.
    private volatile boolean capturing;

    // The scope must be exactly 64 lowercase hex characters, which rules out null, separators and
    // dots, so it always forms a single directory name under photo-library-v1; a fresh
    // PhotoLibraryFiles is built on every call.
    private PhotoLibraryFiles filesFor(String scope) throws IOException {
        if (scope == null || !scope.matches("[a-f0-9]{64}")) {
            throw new IOException("invalid_library_scope");
        }
        return new PhotoLibraryFiles(
            new File(new File(getContext().getFilesDir(), "photo-library-v1"), scope)
        );
    }

    // Order matters: files and store must both be set before reconcile, which uses them. If
    // reconcile throws, the scope is not marked initialized and the next call retries it.
    private void selectScope(String scope) throws Exception {
        files = filesFor(scope);
        store = stores.get(scope);
        if (store == null) {
            store = new PhotoLibraryStore(getContext(), scope);
            stores.put(scope, store);
        }
        if (!initialized.contains(scope)) {
            reconcile();
            initialized.add(scope);
        }
    }

    @Override
    public void load() {
        binary = new PhotoLibraryBinaryBridge(
            getBridge().getWebView(),
            getBridge().getConfig().getAndroidScheme() + "://" + getBridge().getConfig().getHostname(),
            database
        );
    }

    // Answers immediately on the calling thread; reports false when load has not created the
    // bridge.
    @PluginMethod
    public void binarySupport(final PluginCall call) {
        call.resolve(
            new JSObject().put("available", binary != null && binary.available)
        );
    }

    // Starts a bridge transfer of the declared byte size and returns its id and the staged path
    // that the web side writes into.
    @PluginMethod
    public void beginBinary(final PluginCall call) {
        execute(
            call,
            () -> {
                // size is read raw from the call data and cast to Number, so any JSON number is
                // accepted and truncated to long.
                BinaryTransfer transfer = binary.begin(
                    files,
                    call.getString("scope"),
                    ((Number) call.getData().get("size")).longValue()
                );
                return new JSObject()
                    .put("id", transfer.id)
                    .put("path", transfer.files.staged(transfer.id).getAbsolutePath());
            }
        );
    }

    // Completes a bridge transfer: the transfer is looked up by id and scope, finished, and both
    // directories synced.
    @PluginMethod
    public void finishBinary(final PluginCall call) {
        execute(
            call,
            () -> {
                BinaryTransfer transfer = binary.take(
                    call.getString("id"),
                    call.getString("scope")
                );
                // Any failure while finishing or syncing aborts the transfer and rethrows, so
                // execute rejects with the original message.
                try {
                    File file = transfer.finish();
                    syncDirectory(transfer.files.artifacts);
                    syncDirectory(transfer.files.staging);
                    return info(file, call.getString("mime", "image/png"));
                } catch (Exception error) {
                    transfer.abort();
                    throw error;
                }
            }
        );
    }

    // Looks up the bridge transfer for this id and scope and aborts it.
    @PluginMethod
    public void abortBinary(final PluginCall call) {
        execute(
            call,
            () -> {
                binary.take(call.getString("id"), call.getString("scope")).abort();
                return value(true);
            }
        );
    }

    // Shared entry for storage calls: the scope is validated and selected on the serial thread
    // before the work runs, so an invalid scope rejects with invalid_library_scope. An exception
    // with a null message is reported as local_storage_failed.
    private void execute(final PluginCall call, final Work work) {
        database.execute(
            () -> {
                try {
                    selectScope(call.getString("scope"));
                    call.resolve(work.run());
                } catch (Exception error) {
                    call.reject(
                        error.getMessage() == null
                            ? "local_storage_failed"
                            : error.getMessage()
                    );
                }
            }
        );
    }

    // Wraps a result under "value"; null becomes JSONObject.NULL so the key is still present, e.g.
    // value(null) yields {"value": null}.
    private JSObject value(Object value) {
        return new JSObject().put("value", value == null ? JSONObject.NULL : value);
    }

    // Reads one record by table and id from the selected scope's store.
    @PluginMethod
    public void get(final PluginCall call) {
        execute(
            call,
            () -> value(
                store.get(call.getString("table"), call.getString("id"))
            )
        );
    }

    // Pages through a table from an optional cursor; without a limit, up to 100,000 rows are
    // requested.
    @PluginMethod
    public void list(final PluginCall call) {
        execute(
            call,
            () -> value(
                store.list(
                    call.getString("table"),
                    call.getString("cursor"),
                    call.getInt("limit", 100_000)
                )
            )
        );
    }

    // Applies the "changes" array to the store and resolves {"value": true}.
    @PluginMethod
    public void batch(final PluginCall call) {
        execute(
            call,
            () -> {
                store.batch(call.getArray("changes"));
                return value(true);
            }
        );
    }

    // Claims a record for an owner, stamped with the current wall-clock time in milliseconds.
    @PluginMethod
    public void claim(final PluginCall call) {
        execute(
            call,
            () -> value(
                store.claim(
                    call.getString("id"),
                    call.getString("owner"),
                    System.currentTimeMillis()
                )
            )
        );
    }

    // Applies an operation for an owner, guarded by the fence parsed from the call.
    @PluginMethod
    public void update(final PluginCall call) {
        execute(
            call,
            () -> value(
                store.update(
                    call.getObject("operation"),
                    call.getString("owner"),
                    operationFence(call)
                )
            )
        );
    }

    // Only integral JSON values count as a fence; anything else yields -1.
    static long operationFence(final PluginCall call) {
        Object fence = call.getData().opt("fence");
        // Examples: a fence of 7 parses as Integer and returns 7; 7.5 arrives as Double and
        // returns -1; the string "7" or a missing fence also returns -1.
        return fence instanceof Integer || fence instanceof Long
            ? ((Number) fence).longValue()
            : -1L;
    }

    // Runs the store's garbage collection and returns its result under "value".
    @PluginMethod
    public void gc(final PluginCall call) {
        execute(call, () -> value(store.gc()));
    }

    // Opens a new staged file and returns its id and absolute path for later append and finish
    // calls.
    @PluginMethod
    public void begin(final PluginCall call) {
        execute(
            call,
            () -> {
                String id = files.begin();
                JSObject result = new JSObject();
                result.put("id", id);
                result.put("path", files.staged(id).getAbsolutePath());
                return result;
            }
        );
    }

    // Discards the staged file with the given id.
    @PluginMethod
    public void abort(final PluginCall call) {
        execute(
            call,
            () -> {
                files.abort(call.getString("id"));
                return value(true);
            }
        );
    }

    // Appends one Base64 chunk to a staged file; a missing data field decodes to an empty chunk.
    @PluginMethod
    public void append(final PluginCall call) {
        execute(
            call,
            () -> {
                String data = call.getString("data", "");
                // Checked before decoding to bound memory: at 4 characters per 3 bytes, 349,528
                // characters decode to at most 262,146 bytes.
                if (data.length() > 349_528) {
                    throw new IOException("unbounded_chunk");
                }
                files.append(call.getString("id"), Base64.decode(data, Base64.NO_WRAP));
                return value(true);
            }
        );
    }

    // Opens the directory read-only and fsyncs it so changes to its entries reach disk; the
    // descriptor is closed even when fsync throws.
    private static void syncDirectory(File directory) throws Exception {
        FileDescriptor descriptor = Os.open(
            directory.getAbsolutePath(),
            OsConstants.O_RDONLY,
            0
        );
        try {
            Os.fsync(descriptor);
        } finally {
            Os.close(descriptor);
        }
    }

    // Finishes a staged file against the expected size and hash, then syncs both artifacts and
    // staging so the result is durable before anyone is told about it.
    private File finishFile(String id, long size, String hash) throws Exception {
        File file = files.finish(id, size, hash);
        syncDirectory(files.artifacts);
        syncDirectory(files.staging);
        return file;
    }

    // Builds the descriptor returned to the web side: canonical path, length on disk, the mime
    // passed in and the hash computed by files over the file's contents.
    private JSObject info(File file, String mime) throws Exception {
        JSObject result = new JSObject();
        result.put("path", file.getCanonicalPath());
        result.put("size", file.length());
        result.put("mime", mime);
        result.put("hash", files.hash(file));
        return result;
    }

    // Finishes a staged file; with no size given, -1 is passed to files.finish.
    @PluginMethod
    public void finish(final PluginCall call) {
        execute(
            call,
            () -> info(
                finishFile(
                    call.getString("id"),
                    call.getLong("size", -1L),
                    call.getString("hash")
                ),
                call.getString("mime", "image/png")
            )
        );
    }

    // Describes an existing file, accepted only if files.owned resolves the path within the
    // selected scope.
    @PluginMethod
    public void inspect(final PluginCall call) {
        execute(
            call,
            () -> info(
                files.owned(call.getString("path")),
                call.getString("mime", "image/png")
            )
        );
    }

    // Copies the given paths into a list and discards those not referenced by any artifact record.
    @PluginMethod
    public void discard(final PluginCall call) {
        execute(
            call,
            () -> {
                JSONArray paths = call.getArray("paths");
                List<String> owned = new ArrayList<>();
                for (int index = 0; index < paths.length(); index += 1) {
                    owned.add(paths.getString(index));
                }
                files.discardUnreferenced(owned, artifactPaths());
                return value(true);
            }
        );
    }

    // Imports a gallery image by MediaStore id, parsed by DeviceGalleryQuery.id into a content
    // URI.
    @PluginMethod
    public void importDevicePhoto(final PluginCall call) {
        execute(
            call,
            () -> {
                try {
                    Uri uri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        DeviceGalleryQuery.id(call.getString("id"))
                    );
                    return value(importPhoto(uri));
                } catch (SecurityException forbidden) {
                    throw new IOException("gallery_access_denied", forbidden);
                } catch (FileNotFoundException missing) {
                    throw new IOException("gallery_photo_unavailable", missing);
                }
            }
        );
    }

    // Launches the picker on the calling thread; the result arrives in picked.
    @PluginMethod
    public void pickPhoto(final PluginCall call) {
        try {
            startActivityForResult(call, photoPickerIntent(getContext()), "picked");
        } catch (ActivityNotFoundException unavailable) {
            call.reject("Photo picker unavailable");
        }
    }

    // Asks for images only through the AndroidX picker contract.
    static Intent photoPickerIntent(Context context) {
        Intent result = new ActivityResultContracts.PickVisualMedia()
            .createIntent(
                context,
                new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build()
            );
        // When the contract produced a document-open intent, the chooser is limited to openable
        // JPEG, PNG, WebP, HEIC and HEIF content.
        if (Intent.ACTION_OPEN_DOCUMENT.equals(result.getAction())) {
            result.addCategory(Intent.CATEGORY_OPENABLE);
            result.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "image/jpeg",
                "image/png",
                "image/webp",
                "image/heic",
                "image/heif"
            });
        }
        return result;
    }

    // The URI goes both in EXTRA_OUTPUT and in ClipData, because the read and write grant flags
    // apply to URIs in the intent's data and ClipData, not to extras.
    static Intent cameraIntent(Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.setClipData(ClipData.newRawUri("camera-output", output));
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        );
        return intent;
    }

    // The authority is the package name plus ".fileprovider", which must match the provider
    // declared in the manifest for the URI to resolve.
    private Uri captureUri(
        final CameraCaptureFiles files,
        final String id
    ) throws IOException {
        return FileProvider.getUriForFile(
            getContext(),
            getContext().getPackageName() + ".fileprovider",
            files.file(id)
        );
    }

    // Called after the permission prompt: on grant it re-enters takePhoto, otherwise it rejects
    // with camera_access_denied.
    @PermissionCallback
    private void photoCameraPermission(final PluginCall call) {
        if (getPermissionState("camera") == PermissionState.GRANTED) {
            takePhoto(call);
            return;
        }
        call.reject("camera_access_denied");
    }

    // Synchronized together with the capturing flag, so at most one capture is in flight; a second
    // request rejects with camera_busy until captured clears the flag.
    @PluginMethod
    public synchronized void takePhoto(final PluginCall call) {
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            requestPermissionForAlias("camera", call, "photoCameraPermission");
            return;
        }
        if (capturing) {
            call.reject("camera_busy");
            return;
        }
        CameraCaptureFiles captureFiles = null;
        String captureId = null;
        try {
            captureFiles = new CameraCaptureFiles(
                getContext().getFilesDir(),
                call.getString("scope")
            );
            captureId = captureFiles.begin();
            // The capture id is stored in the call's own data so the captured callback can rebuild
            // the same file and URI.
            call.getData().put("captureID", captureId);
            capturing = true;
            startActivityForResult(call, cameraIntent(captureUri(captureFiles, captureId)), "captured");
        } catch (Exception error) {
            // On failure the flag is cleared and the capture file removed; if that removal fails
            // the call rejects with local_delete_failed instead of the original error.
            capturing = false;
            if (captureFiles != null && captureId != null) {
                try {
                    captureFiles.discard(captureId);
                } catch (IOException removal) {
                    call.reject("local_delete_failed");
                    return;
                }
            }
            // Error mapping: no camera app gives camera_unavailable, an IOException keeps its
            // message, anything else gives camera_failed.
            call.reject(
                error instanceof ActivityNotFoundException
                    ? "camera_unavailable"
                    : (error instanceof IOException ? error.getMessage() : "camera_failed"),
                error
            );
        }
    }

    @ActivityCallback
    private void captured(final PluginCall call, final ActivityResult result) {
        // Cleared before the null check so a lost call cannot leave the camera marked busy.
        capturing = false;
        if (call == null) {
            return;
        }
        // Runs through execute, so the call's scope is selected and importPhoto writes into that
        // scope.
        execute(
            call,
            () -> {
                CameraCaptureFiles captureFiles = new CameraCaptureFiles(
                    getContext().getFilesDir(),
                    call.getString("scope")
                );
                String captureId = call.getString("captureID");
                Uri uri = captureUri(captureFiles, captureId);
                try {
                    // A cancelled or failed capture resolves with a null value; in both cases the
                    // scope is added to the result.
                    JSObject captured = value(
                        result.getResultCode() == Activity.RESULT_OK
                            ? importPhoto(uri)
                            : null
                    );
                    captured.put("scope", call.getString("scope"));
                    return captured;
                } finally {
                    try {
                        getContext().revokeUriPermission(
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        );
                    } finally {
                        captureFiles.discard(captureId);
                    }
                }
            }
        );
    }

    // Picker result handler; a missing call is ignored.
    @ActivityCallback
    private void picked(final PluginCall call, final ActivityResult result) {
        if (call == null) {
            return;
        }
        // Cancellation or a result without a URI resolves {"value": null} directly without queuing
        // storage work.
        if (result.getResultCode() != Activity.RESULT_OK
            || result.getData() == null
            || result.getData().getData() == null) {
            call.resolve(value(null));
            return;
        }
        Uri uri = result.getData().getData();
        execute(call, () -> value(importPhoto(uri)));
    }

    // Copies the source into a new staged file, checks it decodes as an image at least 32 pixels
    // on each side, finishes it with the counted size and no hash, then adds a display name. Each
    // phase aborts the staged id if it fails.
    private JSObject importPhoto(final Uri uri) throws Exception {
        String id = files.begin();
        long size;
        try {
            try (
                InputStream input = getContext().getContentResolver().openInputStream(uri);
                FileOutputStream output = new FileOutputStream(files.staged(id))
            ) {
                if (input == null) {
                    throw new IOException("invalid_image");
                }
                byte[] buffer = new byte[64 * 1024];
                int read;
                long total = 0L;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // The running total is checked before each write, so a source larger than
                    // 193,048,576 bytes fails without writing past the limit and the partial file
                    // is aborted.
                    if (total > PhotoLibraryFiles.MAX_BYTES) {
                        throw new IOException("image_prepare_failed");
                    }
                    output.write(buffer, 0, read);
                }
                // The file's data is synced before the stream closes, ahead of the directory sync
                // done in finishFile.
                output.getFD().sync();
                size = total;
            }
        } catch (Exception error) {
            files.abort(id);
            throw error;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Only the header is decoded, so no pixel memory is allocated.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(files.staged(id).getAbsolutePath(), bounds);
            // A file the decoder cannot read leaves the dimensions at -1 and is rejected here, as
            // is one smaller than 32 pixels in either direction.
            if (bounds.outWidth < 32 || bounds.outHeight < 32) {
                throw new IOException("invalid_image");
            }
            // The mime comes from the decoder, not from the source's claimed type.
            JSObject photo = info(finishFile(id, size, null), bounds.outMimeType);
            // Falls back to "photo" when the provider returns no cursor or no row for the display
            // name.
            String name = "photo";
            try (
                Cursor display = getContext().getContentResolver().query(
                    uri,
                    new String[] { OpenableColumns.DISPLAY_NAME },
                    null,
                    null,
                    null
                )
            ) {
                if (display != null && display.moveToFirst()) {
                    name = display.getString(0);
                }
            }
            photo.put("name", name);
            return photo;
        } catch (Exception error) {
            files.abort(id);
            throw error;
        }
    }

    // Collects the "path" of up to 100,000 artifact records from the selected scope's store.
    private List<String> artifactPaths() throws Exception {
        List<String> paths = new ArrayList<>();
        JSONArray artifacts = store.list("artifacts", null, 100_000);
        for (int index = 0; index < artifacts.length(); index += 1) {
            paths.add(artifacts.getJSONObject(index).getString("path"));
        }
        return paths;
    }

    // Runs once per scope before any other work for it in this plugin instance. gc comes first so
    // deleted records no longer count as references.
    private void reconcile() throws Exception {
        store.gc();
        // Every file in the artifacts directory is a candidate; discardUnreferenced is given the
        // record paths that must be kept.
        List<String> live = new ArrayList<>();
        File[] artifacts = files.artifacts.listFiles();
        if (artifacts != null) {
            for (File artifact : artifacts) {
                live.add(artifact.getAbsolutePath());
            }
        }
        files.discardUnreferenced(live, artifactPaths());
        // Staged files with 32 lowercase hex names are deleted, since no begin from this instance
        // can be in progress yet; files with other names stay, and a failed delete aborts
        // selection.
        File[] staged = files.staging.listFiles();
        if (staged != null) {
            for (File file : staged) {
                if (
                    file.getName().matches("[a-f0-9]{32}")
                        && !file.delete()
                ) {
                    throw new IOException("local_delete_failed");
                }
            }
        }
    }

    // Resolves at once whether or not a matching transfer exists; the cancel itself runs on the
    // deadline executor.
    @PluginMethod
    public void cancelTransfer(final PluginCall call) {
        NetworkTransfer transfer = activeTransfers.get(
            call.getString("scope") + ":" + call.getString("transferID")
        );
        if (transfer != null) {
            transferDeadlines.execute(transfer::cancel);
        }
        call.resolve();
    }

    // Writes one multipart part and streams the file as its body, checking the transfer before
    // each 64 KiB chunk.
    private static void writePart(
        OutputStream output,
        String boundary,
        String name,
        String filename,
        File file,
        String mime,
        NetworkTransfer transfer
    ) throws IOException {
        // image/jpeg maps to jpg, image/webp to webp, and any other type to png, while the
        // Content-Type header still carries the mime as given.
        String extension =
            mime.equals("image/jpeg")
                ? "jpg"
                : mime.equals("image/webp") ? "webp" : "png";
        // Only the first part, named "file", has no leading CRLF; later parts start with one to
        // end the previous body. Example for a WebP reference:
        // "\r\n--<boundary>\r\nContent-Disposition: form-data; name=\"reference\";
        // filename=\"reference.webp\"\r\nContent-Type: image/webp\r\n\r\n".
        String prefix =
            (name.equals("file") ? "" : "\r\n")
                + "--"
                + boundary
                + "\r\nContent-Disposition: form-data; name=\""
                + name
                + "\"; filename=\""
                + filename
                + "."
                + extension
                + "\"\r\nContent-Type: "
                + mime
                + "\r\n\r\n";
        output.write(prefix.getBytes(StandardCharsets.UTF_8));
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                transfer.check();
                output.write(buffer, 0, read);
            }
        }
    }

    // Validates the target ids, registers the transfer, then performs one HTTP request on the
    // transfer pool.
    @PluginMethod
    public void transfer(final PluginCall call) {
        String transferID = call.getString("transferID");
        String scope = call.getString("scope");
        if (
            transferID == null
                || !transferID.matches("[a-f0-9]{32}")
                || scope == null
                || !scope.matches("[a-f0-9]{64}")
        ) {
            call.reject("invalid_transfer_target");
            return;
        }
        String transferKey = scope + ":" + transferID;
        // The timeout is clamped into 45,000 to 120,000 ms: 10,000 becomes 45,000, 200,000 becomes
        // 120,000, and 60,000 is kept.
        int timeout = Math.max(45_000, Math.min(120_000, call.getInt("timeout", 45_000)));
        NetworkTransfer transfer = new NetworkTransfer(transferDeadlines, timeout);
        // A transfer already running under the same key wins; the new one is closed unused and the
        // call rejected.
        if (activeTransfers.putIfAbsent(transferKey, transfer) != null) {
            transfer.close();
            call.reject("invalid_transfer_target");
            return;
        }
        // Runs off the database thread and uses filesFor directly, so it never touches the shared
        // files or store fields.
        transfers.execute(
            () -> {
                try {
                    // The transfer may have been cancelled or timed out while waiting in the
                    // queue.
                    transfer.check();
                    PhotoLibraryFiles scopedFiles = filesFor(call.getString("scope"));
                    String method = call.getString("method", "GET");
                    URL url = new URL(call.getString("url"));
                    // Only asset uploads and job image downloads are allowed.
                    String requestPath = url.getPath();
                    // Rejects non-HTTP schemes, embedded credentials and any query string before
                    // the path and method are checked.
                    if (
                        !Arrays.asList("http", "https").contains(url.getProtocol())
                            || url.getUserInfo() != null
                            || url.getQuery() != null
                            || !(
                                (
                                    method.equals("POST")
                                        && requestPath.equals("/api/assets")
                                ) || (
                                    method.equals("GET")
                                        && requestPath.matches(
                                            "/api/jobs/[a-f0-9]{32}/(before|output)"
                                        )
                                )
                            )
                    ) {
                        throw new IOException("invalid_transfer_target");
                    }
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Attached before any network I/O so the transfer can act on this connection.
                    transfer.attach(connection);
                    // A redirect is returned to the caller as its status instead of being followed
                    // to an unchecked location.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod(method);
                    connection.setConnectTimeout(15_000);
                    connection.setReadTimeout(45_000);
                    JSObject headers = call.getObject("headers", new JSObject());
                    // Only these named headers are copied from the call; all others are dropped.
                    for (String header : Arrays.asList("Authorization", "X-Photo-Protocol", "Idempotency-Key", "X-Photo-Operation", "X-Photo-User")) {
                        if (headers.has(header)) {
                            connection.setRequestProperty(
                                header,
                                headers.getString(header)
                            );
                        }
                    }
                    if (method.equals("POST")) {
                        File asset = scopedFiles.owned(call.getString("path"));
                        String referencePath = call.getString("referencePath");
                        File reference = referencePath == null
                            ? null
                            : scopedFiles.owned(referencePath);
                        // The asset may be at most 20,971,520 bytes and the optional reference at
                        // most 10,485,760 bytes.
                        if (
                            asset.length() > 20_971_520L ||
                            (
                                reference != null &&
                                reference.length() > 10_485_760L
                            )
                        ) {
                            throw new IOException("image_too_large");
                        }
                        // A fresh id per request makes the boundary unlikely to appear inside the
                        // file data.
                        String boundary = "edito" + PhotoLibraryFiles.id();
                        connection.setDoOutput(true);
                        // Chunked streaming sends the body as it is written instead of buffering
                        // the whole upload.
                        connection.setChunkedStreamingMode(64 * 1024);
                        connection.setRequestProperty(
                            "Content-Type",
                            "multipart/form-data; boundary=" + boundary
                        );
                        try (OutputStream output = connection.getOutputStream()) {
                            writePart(
                                output,
                                boundary,
                                "file",
                                "input",
                                asset,
                                call.getString("mime", "image/png"),
                                transfer
                            );
                            if (reference != null) {
                                writePart(
                                    output,
                                    boundary,
                                    "reference",
                                    "reference",
                                    reference,
                                    call.getString("referenceMime", "image/png"),
                                    transfer
                                );
                            }
                            transfer.check();
                            // Closes the multipart body after the last part, after a final
                            // cancellation check.
                            output.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
                        }
                    }
                    int status = connection.getResponseCode();
                    JSObject response = new JSObject();
                    response.put("status", status);
                    // GET with 200 streams to a staged file; every other response is read as text,
                    // from the error stream for statuses of 400 and above.
                    if (!method.equals("GET") || status != 200) {
                        // Non-file responses are buffered in memory, so cap their size.
                        InputStream source = status >= 400
                            ? connection.getErrorStream()
                            : connection.getInputStream();
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        if (source != null) {
                            try (source) {
                                byte[] buffer = new byte[4096];
                                int size;
                                while ((size = source.read(buffer)) != -1) {
                                    transfer.check();
                                    // The size is checked before writing, so a body reaching
                                    // 32,768 + 1 bytes fails and nothing past the cap is kept.
                                    if (body.size() + size > 32 * 1024) {
                                        throw new IOException("invalid_transfer_response");
                                    }
                                    body.write(buffer, 0, size);
                                }
                            }
                        }
                        response.put("body", body.toString("UTF-8"));
                    } else {
                        // The download target is the staged file for the call's id within the
                        // scope.
                        File destination = scopedFiles.staged(call.getString("id"));
                        long total = 0L;
                        try (
                            InputStream source = connection.getInputStream();
                            FileOutputStream output = new FileOutputStream(destination)
                        ) {
                            byte[] buffer = new byte[64 * 1024];
                            int size;
                            while ((size = source.read(buffer)) != -1) {
                                transfer.check();
                                total += size;
                                // Same limit as imports: more than 193,048,576 bytes fails with
                                // invalid_provider_result.
                                if (total > PhotoLibraryFiles.MAX_BYTES) {
                                    throw new IOException("invalid_provider_result");
                                }
                                output.write(buffer, 0, size);
                            }
                            output.getFD().sync();
                        }
                        // Reported as sent in the Content-Type header, which may include
                        // parameters.
                        response.put("mime", connection.getContentType());
                    }
                    // Re-check before resolving, since the transfer may have
                    // been cancelled or timed out meanwhile.
                    transfer.check();
                    call.resolve(response);
                } catch (Exception error) {
                    // Every failure, including validation codes such as invalid_transfer_target
                    // thrown above, is reported to the caller only as network_error.
                    call.reject("network_error");
                } finally {
                    // Two-argument remove only drops the entry if it still maps to this transfer,
                    // so a newer transfer with the same key is never unregistered.
                    activeTransfers.remove(transferKey, transfer);
                    transfer.close();
                }
            }
        );
    }

    // The close task is queued before shutdown, so it runs after all storage work already queued,
    // while shutdown still lets that queue drain. Network threads are interrupted, each active
    // transfer cancelled, and deadline timers stopped.
    @Override
    protected void handleOnDestroy() {
        // Close handles on the serial database thread so they don't race pending work.
        database.execute(
            () -> {
                if (binary != null) {
                    binary.close();
                }
                for (PhotoLibraryStore opened : stores.values()) {
                    opened.close();
                }
            }
        );
        database.shutdown();
        transfers.shutdownNow();
        for (NetworkTransfer transfer : activeTransfers.values()) {
            transfer.cancel();
        }
        transferDeadlines.shutdownNow();
        super.handleOnDestroy();
    }
}

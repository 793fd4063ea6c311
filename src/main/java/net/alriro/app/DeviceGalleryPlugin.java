/*
 * Gives the web layer read access to the device photo library. It reports the current access
 * level, asks for runtime permissions, pages through image rows newest first and produces small
 * cached JPEG thumbnails. Listing runs on one single-thread executor and thumbnails on a
 * two-thread pool, and both check access again before touching MediaStore. Paging uses a
 * "dateAdded:id" cursor: one listPhotos call returns it and the next call passes it back.
 * Thumbnail files are named by id and modification time in the cache directory, and writes, hits
 * and eviction are serialized by locking the plugin instance.
 */
package net.alriro.app;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.Size;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Aliases: "legacy" is the old storage permission for API 32 and below, "images" is full media
 * access, and "selected" is partial photo access, which only counts on API 34 and up.
 */
@CapacitorPlugin(name = "DeviceGallery", permissions = {
    @Permission(alias = "legacy", strings = Manifest.permission.READ_EXTERNAL_STORAGE),
    @Permission(alias = "images", strings = Manifest.permission.READ_MEDIA_IMAGES),
    @Permission(alias = "selected", strings = Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
})
public final class DeviceGalleryPlugin extends Plugin {
    private static final String DATE = MediaStore.Images.ImageColumns.DATE_ADDED;
    private static final String ID = MediaStore.Images.ImageColumns._ID;
    // Rows per page; the loop reads one row past this to learn whether another page exists.
    private static final int PAGE_SIZE = 60;
    private final ExecutorService reader = Executors.newSingleThreadExecutor();
    private final ExecutorService thumbnails = Executors.newFixedThreadPool(2);

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    // The "prompt" flag is true when the relevant alias would still show a system dialog; S_V2 is
    // API 32, so on API 33 and up the "images" alias is checked.
    private JSObject accessInfo() {
        String access = DeviceGalleryQuery.access(Build.VERSION.SDK_INT,
            granted(Manifest.permission.READ_EXTERNAL_STORAGE),
            granted(Manifest.permission.READ_MEDIA_IMAGES),
            granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED));
        JSObject result = new JSObject();
        result.put("access", access);
        result.put("prompt", getPermissionState(Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 ? "legacy" : "images") == PermissionState.PROMPT);
        return result;
    }

    // Limited access passes; only "denied" throws, and callers map the SecurityException to
    // gallery_access_denied.
    private void requireAccess() {
        if ("denied".equals(accessInfo().getString("access"))) throw new SecurityException("gallery_access_denied");
    }

    @PluginMethod
    public void access(PluginCall call) {
        call.resolve(accessInfo());
    }

    @PluginMethod
    public void requestAccess(PluginCall call) {
        // On 34+ both aliases are requested so the user can grant full or selected-photos access.
        // On 33 only images is asked, and below that the legacy permission. permissionResult
        // reports the resulting state instead of rejecting on denial.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) requestPermissionForAliases(new String[] { "images", "selected" }, call, "permissionResult");
        else requestPermissionForAlias(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? "legacy" : "images", call, "permissionResult");
    }

    @PermissionCallback
    private void permissionResult(PluginCall call) {
        call.resolve(accessInfo());
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        try {
            // Resolves as soon as the settings screen starts, not when the user comes back; the
            // caller must query access again.
            getActivity().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName())));
            call.resolve();
        } catch (Exception e) {
            call.reject("gallery_settings_failed", e);
        }
    }

    @PluginMethod
    public void listPhotos(PluginCall call) {
        reader.execute(() -> {
            try {
                requireAccess();
                // Null on the first page; a malformed cursor throws IllegalArgumentException and
                // is rejected as gallery_load_failed.
                String[] decoded = DeviceGalleryQuery.cursor(call.getString("cursor"));
                String selection = "mime_type IN (?,?,?,?,?)";
                List<String> selectionArgs = new ArrayList<>(Arrays.asList("image/jpeg", "image/png", "image/webp", "image/heic", "image/heif"));
                if (decoded != null) {
                    // Keyset continuation that follows the sort order, so rows sharing a
                    // DATE_ADDED are neither skipped nor repeated. With cursor "1700:42" it
                    // selects date < 1700, or date = 1700 and id < 42.
                    selection += " AND (" + DATE + " < ? OR (" + DATE + " = ? AND " + ID + " < ?))";
                    selectionArgs.add(decoded[0]); selectionArgs.add(decoded[0]); selectionArgs.add(decoded[1]);
                }
                String[] columns = { ID, DATE, MediaStore.Images.ImageColumns.DISPLAY_NAME };
                String sort = DATE + " DESC, " + ID + " DESC";
                // The query has no LIMIT; the loop below ends the page.
                try (Cursor rows = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, selectionArgs.toArray(new String[0]), sort)) {
                    JSArray items = new JSArray(); boolean more = false; String next = null;
                    if (rows == null) throw new IOException("gallery_load_failed");
                    while (rows.moveToNext()) {
                        // Meeting a 61st row sets more and stops, so next still holds the 60th
                        // row's key. With exactly 60 rows left, more stays false and the cursor is
                        // null.
                        if (items.length() == PAGE_SIZE) { more = true; break; }
                        JSObject item = new JSObject(); String id = rows.getString(0);
                        item.put("id", id);
                        item.put("name", rows.isNull(2) ? "photo" : rows.getString(2));
                        // Updated on every row so it always names the last emitted row.
                        items.put(item); next = rows.getLong(1) + ":" + id;
                    }
                    // Access info is repeated so the page can show limited state; a JSON null
                    // cursor ends paging.
                    JSObject result = accessInfo(); result.put("items", items); result.put("cursor", more ? next : JSONObject.NULL); call.resolve(result);
                }
            } catch (Exception e) { call.reject(e instanceof SecurityException ? "gallery_access_denied" : "gallery_load_failed", e); }
        });
    }

    @PluginMethod
    public void thumbnail(PluginCall call) {
        thumbnails.execute(() -> {
            Bitmap smallSource = null;
            try {
                requireAccess();
                // Only a positive decimal id passes; anything else is rejected as
                // gallery_photo_unavailable.
                long id = DeviceGalleryQuery.id(call.getString("id"));
                Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                long modified;
                // The modification time is part of the cache name, so an edited photo gets a new
                // file and the stale one ages out through eviction.
                try (Cursor current = getContext().getContentResolver().query(image, new String[] { "date_modified" }, null, null, null)) {
                    if (current == null || !current.moveToFirst()) throw new IOException("gallery_photo_unavailable");
                    modified = current.getLong(0);
                }
                File directory = new File(getContext().getCacheDir(), "device-gallery-thumbnails");
                // mkdirs returns false when the directory already exists, so this fails only if it
                // is still missing.
                if (!directory.mkdirs() && !directory.isDirectory()) throw new IOException("local_storage_failed");
                File file = new File(directory, id + "-" + modified + ".jpg");
                // This block shares a lock with writing and eviction. Touching the file refreshes
                // lastModified, so eviction, which removes oldest first, treats it as recently
                // used.
                synchronized (this) {
                    if (file.isFile()) {
                        if (!file.setLastModified(System.currentTimeMillis())) Log.w("DeviceGallery", "Could not touch cached thumbnail");
                        JSObject hit = new JSObject(); hit.put("path", file.getAbsolutePath()); call.resolve(hit); return;
                    }
                }
                // Decoding runs outside the lock, so two workers can decode at once, including two
                // misses on the same photo.
                smallSource = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? getContext().getContentResolver().loadThumbnail(image, new Size(256, 256), null)
                    : MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                if (smallSource == null) throw new IOException("gallery_photo_unavailable");
                // Caps the longest side at 256 and never upscales: 512x384 gives scale 0.5 and
                // 256x192, while a 200x150 source keeps scale 1 and is reused as is.
                float scale = Math.min(1f, 256f / Math.max(smallSource.getWidth(), smallSource.getHeight()));
                Bitmap small = scale < 1f ? Bitmap.createScaledBitmap(smallSource,
                    Math.max(1, Math.round(smallSource.getWidth() * scale)), Math.max(1, Math.round(smallSource.getHeight() * scale)), true) : smallSource;
                // The source is recycled only when a scaled copy was made. Reassigning leaves
                // finally one bitmap to recycle.
                if (small != smallSource) smallSource.recycle();
                smallSource = small;
                synchronized (this) {
                    // The JPEG is written to a .tmp file and then renamed, so a returned path
                    // never points at a partly written image; finally removes the leftover on
                    // failure.
                    File pending = new File(directory, file.getName() + ".tmp");
                    try {
                        try (FileOutputStream output = new FileOutputStream(pending)) {
                            if (!smallSource.compress(Bitmap.CompressFormat.JPEG, 82, output)) throw new IOException("gallery_load_failed");
                        }
                        if (!pending.renameTo(file)) throw new IOException("local_storage_failed");
                    } finally { if (pending.exists() && !pending.delete()) Log.w("DeviceGallery", "Could not remove partial thumbnail"); }
                    File[] cached = directory.listFiles();
                    // Keeps at most 240 files and deletes the least recently touched first; with
                    // 245 files the 5 oldest go.
                    if (cached != null && cached.length > 240) { Arrays.sort(cached, Comparator.comparingLong(File::lastModified)); for (int i = 0; i < cached.length - 240; i++) if (!cached[i].delete()) Log.w("DeviceGallery", "Could not evict cached thumbnail"); }
                }
                JSObject result = new JSObject(); result.put("path", file.getAbsolutePath()); call.resolve(result);
            } catch (Exception e) { call.reject(e instanceof SecurityException ? "gallery_access_denied" : "gallery_photo_unavailable", e); }
            finally { if (smallSource != null) smallSource.recycle(); }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // shutdown lets queued tasks finish but refuses new ones.
        reader.shutdown();
        thumbnails.shutdown();
        super.handleOnDestroy();
    }
}

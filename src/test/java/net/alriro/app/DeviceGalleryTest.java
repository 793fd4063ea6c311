/*
 * Gallery access and its permission requests, newest-first paging of the device's
 * photos, and cached thumbnails, all over Robolectric's media store.
 */
package net.alriro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.console.WebLayer;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceGalleryTest {
    @Rule public final WebCalls calls = new WebCalls();


    /**
     * seen is a one-element holder. Each request passes in the previous permissions request and
     * stores the new one, so the next call can pick out a later request.
     */
    private JSObject request(ShadowActivity.PermissionsRequest[] seen, String... granted) {
        WebLayer.Call call = calls.send("DeviceGallery", "requestAccess", "{}");
        seen[0] = calls.permissionRequest(seen[0]);
        // Both media permissions are asked for in one request, in this order.
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED),
            Arrays.asList(seen[0].requestedPermissions));
        calls.web.answerPermissions(seen[0], Arrays.asList(granted));
        return calls.await(call).data();
    }

    @Test
    public void reportsAndRequestsAccessAndOpensSettings() throws Exception {
        // With nothing granted, access is denied and prompt is true.
        JSObject access = calls.resolve("DeviceGallery", "access", "{}");
        assertEquals("denied", access.getString("access"));
        assertTrue(access.getBoolean("prompt"));
        ShadowActivity.PermissionsRequest[] seen = new ShadowActivity.PermissionsRequest[1];
        // No grant gives denied, the user-selected grant alone gives limited, and
        // READ_MEDIA_IMAGES gives full.
        assertEquals("denied", request(seen).getString("access"));
        assertEquals("limited", request(seen, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED).getString("access"));
        assertEquals("full", request(seen, Manifest.permission.READ_MEDIA_IMAGES).getString("access"));

        calls.resolve("DeviceGallery", "openSettings", "{}");
        // openSettings starts the app-details settings screen for this package's URI.
        Intent settings = calls.web.nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:net.alriro.app", settings.getDataString());
    }

    @Test
    public void pagesPhotosNewestFirst() throws Exception {
        // Without a grant, listing photos is rejected before any query.
        assertEquals("gallery_access_denied", calls.reject("DeviceGallery", "listPhotos", "{}"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        File image = calls.image("photo.jpg", 40, 40);
        long newest = 0;
        // 61 identical images are added; newest ends up with the id returned by the last add.
        for (int index = 0; index < 61; index++) newest = calls.web.addToGallery(image);

        JSObject first = calls.resolve("DeviceGallery", "listPhotos", "{}");
        JSONArray items = first.getJSONArray("items");
        // A page holds 60 items, newest first, so the 61st photo lands on a second page.
        assertEquals(60, items.length());
        assertEquals(String.valueOf(newest), items.getJSONObject(0).getString("id"));
        assertEquals("photo.jpg", items.getJSONObject(0).getString("name"));
        String cursor = first.getString("cursor");
        // The cursor ends in ":" plus the last id on the page, the date:id form that
        // DeviceGalleryQuery.cursor reads.
        assertTrue(cursor, cursor.endsWith(":" + items.getJSONObject(59).getString("id")));
        JSObject second = calls.resolve("DeviceGallery", "listPhotos", "{\"cursor\":\"" + cursor + "\"}");
        assertEquals(1, second.getJSONArray("items").length());
        // The last page carries a null cursor, so paging stops there.
        assertTrue(second.isNull("cursor"));
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < 60; index++) ids.add(items.getJSONObject(index).getString("id"));
        ids.add(second.getJSONArray("items").getJSONObject(0).getString("id"));
        // 61 distinct ids across the two pages show that no photo is repeated or skipped at the
        // page boundary.
        assertEquals(61, ids.size());

        // A cursor that DeviceGalleryQuery.cursor refuses fails as gallery_load_failed.
        assertEquals("gallery_load_failed", calls.reject("DeviceGallery", "listPhotos", "{\"cursor\":\"12:x\"}"));
    }

    @Test
    public void makesAndCachesThumbnails() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        long id = calls.web.addToGallery(calls.image("large.jpg", 512, 384));
        String path = calls.resolve("DeviceGallery", "thumbnail", "{\"id\":\"" + id + "\"}").getString("path");
        File thumbnail = new File(path);
        assertEquals(new File(calls.web.activity.getCacheDir(), "device-gallery-thumbnails"), thumbnail.getParentFile());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        // The 512×384 photo comes back as a 256×192 JPEG, half size with the 4:3 ratio kept.
        assertEquals(256, bounds.outWidth);
        assertEquals(192, bounds.outHeight);
        long written = thumbnail.lastModified();
        // The thumbnail is back-dated by a minute. The second request returns the same path and
        // moves the modification time off that value again.
        thumbnail.setLastModified(written - 60_000);
        assertEquals(path, calls.resolve("DeviceGallery", "thumbnail", "{\"id\":\"" + id + "\"}").getString("path"));
        assertNotEquals(written - 60_000, thumbnail.lastModified());

        // A negative id and an id not in the gallery give the same error.
        assertEquals("gallery_photo_unavailable", calls.reject("DeviceGallery", "thumbnail", "{\"id\":\"-1\"}"));
        assertEquals("gallery_photo_unavailable", calls.reject("DeviceGallery", "thumbnail", "{\"id\":\"" + (id + 1) + "\"}"));
    }
}

/*
 * Part of the Capacitor stand-in (see README.md): plays the web layer's side of the bridge under
 * Robolectric. It installs the device parts that Robolectric lacks, starts MainActivity as a device
 * would (created, started, resumed; the app installed as a debug build), sends calls through the
 * bridge's entry as the web layer's messages do, and runs the main looper while it waits, since
 * plugins post work to the UI thread. The console and the tests share it.
 */
package com.getcapacitor.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.alriro.app.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.device.AndroidKeyStoreProvider;
import stubs.device.DocumentFiles;

public final class WebLayer {
    /** One call of the web layer and its first settlement. */
    public static final class Call {
        public final String name;
        private volatile boolean settled;
        private volatile boolean resolved;
        private volatile JSObject data;

        Call(String name) {
            this.name = name;
        }

        private synchronized void settle(boolean resolved, JSObject data) {
            if (settled) return;
            this.resolved = resolved;
            this.data = data;
            settled = true;
        }

        public boolean settled() { return settled; }
        public boolean resolved() { return resolved; }
        public JSObject data() { return data; }
    }

    /** Hears every settlement of a call, the first and any later one. */
    public interface Listener {
        void settled(Call call, boolean resolved, JSObject data);
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public WebLayer() {
        AndroidKeyStoreProvider.install();
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Robolectric.setupContentProvider(DocumentFiles.class, DocumentFiles.AUTHORITY);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Sends Plugin.method with its options, as the web layer's message does. */
    public Call send(String plugin, String method, JSObject options, Listener listener) {
        Call call = new Call(plugin + "." + method);
        activity.getBridge().call(plugin, method, options, (pluginCall, resolved, data) -> {
            call.settle(resolved, data);
            if (listener != null) listener.settled(call, resolved, data);
        });
        return call;
    }

    /** Runs the main looper until done holds; false when timeoutMillis passed first. */
    public boolean idleUntil(BooleanSupplier done, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) return false;
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** The next activity that the app started for a result, or null; permission requests aside. */
    public ShadowActivity.IntentForResult nextStartedForResult() {
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            // Robolectric records every start here, a permission request among them.
            if (started.requestCode >= 0 && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) return started;
        }
        return null;
    }

    /** The next activity that the app started, or null; permission requests aside. */
    public Intent nextStarted() {
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) return started;
        }
        return null;
    }

    /**
     * Answers an activity started for a result as the other app would: null cancels; the camera
     * writes FILE into the URI that it was handed; a picker returns FILE behind another app's
     * content URI, and the document creator returns such a URI whose written bytes land in FILE.
     */
    public void answerActivity(ShadowActivity.IntentForResult started, File file) throws IOException {
        Intent data = null;
        if (file != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) {
            Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
            try (OutputStream stream = activity.getContentResolver().openOutputStream(output)) {
                Files.copy(file.toPath(), stream);
            }
        } else if (file != null) {
            data = new Intent().setData(DocumentFiles.uri(file));
        }
        shadowOf(activity).receiveResult(started.intent, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /** Answers a permission request, granting the named permissions and refusing the others. */
    public void answerPermissions(ShadowActivity.PermissionsRequest request, Collection<String> granted) {
        int[] answers = new int[request.requestedPermissions.length];
        for (int index = 0; index < answers.length; index++) {
            String permission = request.requestedPermissions[index];
            if (granted.contains(permission)) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            answers[index] = granted.contains(permission) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Delivered as the system does, which also lets the activity ask again later.
        Intent result = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, answers);
        ReflectionHelpers.callInstanceMethod(activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, result));
    }

    /** Adds an image to the media store as a camera app would, with its name, type and dates. */
    public long addToGallery(File file) throws Exception {
        String name = file.getName().toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, name.endsWith(".png") ? "image/png"
            : name.endsWith(".webp") ? "image/webp" : "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_ADDED, now);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, now);
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream stream = activity.getContentResolver().openOutputStream(uri)) {
            Files.copy(file.toPath(), stream);
        }
        return Long.parseLong(uri.getLastPathSegment());
    }

    public void destroy() {
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * The tests' one helper, a rule: starts MainActivity through the web layer stand-in (WebLayer)
 * before each test, calls plugins through the bridge as the web layer does, waiting for each
 * settlement, and destroys the activity after the test.
 */
package net.alriro.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.console.WebLayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONException;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowActivity;

final class WebCalls extends ExternalResource {
    WebLayer web;

    @Override
    protected void before() {
        // FileProvider caches its roots statically, while each test gets new app folders.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
        web = new WebLayer();
    }

    @Override
    protected void after() {
        web.destroy();
    }

    /** Destroys the activity and starts a new one, as after the app was closed. */
    void restart() {
        after();
        before();
    }

    /** A finished artifact of the scope holding bytes, made through begin, append and finish. */
    String artifact(String scope, byte[] bytes) {
        String scoped = "{\"scope\":\"" + scope + "\",";
        String id = resolve("PhotoLibrary", "begin", scoped + "\"x\":0}").getString("id");
        resolve("PhotoLibrary", "append", scoped + "\"id\":\"" + id + "\",\"data\":\"" + Base64.encodeToString(bytes, Base64.NO_WRAP) + "\"}");
        return resolve("PhotoLibrary", "finish", scoped + "\"id\":\"" + id + "\"}").getString("path");
    }

    /** Waits for the next activity that the app starts for a result. */
    ShadowActivity.IntentForResult startedForResult() {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        assertTrue("no activity started", web.idleUntil(() -> (started[0] = web.nextStartedForResult()) != null, 30_000));
        return started[0];
    }

    /** Waits for a permission request newer than the last one seen. */
    ShadowActivity.PermissionsRequest permissionRequest(ShadowActivity.PermissionsRequest seen) {
        assertTrue("no permission asked", web.idleUntil(() -> shadowOf(web.activity).getLastRequestedPermission() != seen, 30_000));
        return shadowOf(web.activity).getLastRequestedPermission();
    }

    /** Writes a real image of the given size, in the format its name ends with. */
    File image(String name, int width, int height) throws IOException {
        File file = new File(web.activity.getCacheDir(), "images/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 60, 30));
        try (OutputStream output = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, output);
        }
        return file;
    }

    WebLayer.Call send(String plugin, String method, String options) {
        try {
            return web.send(plugin, method, new JSObject(options), null);
        } catch (JSONException error) {
            throw new IllegalArgumentException(options, error);
        }
    }

    WebLayer.Call await(WebLayer.Call call) {
        assertTrue(call.name + " did not settle", web.idleUntil(call::settled, 30_000));
        return call;
    }

    JSObject resolve(String plugin, String method, String options) {
        WebLayer.Call call = await(send(plugin, method, options));
        assertTrue(call.name + " rejected " + call.data(), call.resolved());
        return call.data();
    }

    /** The rejection's message, or its code where it has one. */
    String reject(String plugin, String method, String options) {
        WebLayer.Call call = await(send(plugin, method, options));
        assertFalse(call.name + " resolved " + call.data(), call.resolved());
        return call.data().getString("code", call.data().getString("message"));
    }
}

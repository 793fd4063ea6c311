/*
 * The tests' one helper: starts MainActivity through the web layer stand-in (WebLayer) and calls
 * plugins through the bridge as the web layer does, waiting for each settlement.
 */
package net.alriro.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.console.WebLayer;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONException;

final class WebCalls {
    final WebLayer web;

    WebCalls() {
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

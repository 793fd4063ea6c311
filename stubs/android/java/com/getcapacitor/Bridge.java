/*
 * Stand-in of Capacitor's Bridge (see README.md). It creates and loads the registered plugins,
 * and call is the entry that the web layer's message reaches: it runs the named @PluginMethod on
 * the bridge's own background thread and hands each settlement to the caller. Activity results and
 * permission answers come back through BridgeActivity and go to the method that the plugin named.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Bridge {
    /** What a plugin waits for: the call, the method to answer, and for permissions their aliases. */
    private static final class Pending {
        final Plugin plugin;
        final PluginCall call;
        final String callbackName;
        final String[] aliases;

        Pending(Plugin plugin, PluginCall call, String callbackName, String[] aliases) {
            this.plugin = plugin;
            this.call = call;
            this.callbackName = callbackName;
            this.aliases = aliases;
        }
    }

    private final Activity activity;
    private final WebView webView;
    private final CapConfig config = new CapConfig();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final ExecutorService calls = Executors.newSingleThreadExecutor();
    private final Map<Integer, Pending> pending = new ConcurrentHashMap<>();
    private final AtomicInteger requestCodes = new AtomicInteger(1000);

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> classes) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> type : classes) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot create plugin " + type.getName(), error);
            }
        }
        for (Plugin plugin : plugins.values()) plugin.load();
    }

    public WebView getWebView() {
        return webView;
    }

    public CapConfig getConfig() {
        return config;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** The loaded plugins by their @CapacitorPlugin names, in registration order. */
    public Map<String, Plugin> getPlugins() {
        return Collections.unmodifiableMap(plugins);
    }

    /** The web layer's message: plugin name, method name and JSON options. */
    public PluginCall call(String pluginName, String methodName, JSObject options, PluginCall.Listener listener) {
        PluginCall call = new PluginCall(pluginName, methodName, options, listener);
        calls.execute(() -> {
            Plugin plugin = plugins.get(pluginName);
            Method method = plugin == null ? null : pluginMethod(plugin.getClass(), methodName);
            if (method == null) {
                call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android", "UNIMPLEMENTED");
                return;
            }
            try {
                method.invoke(plugin, call);
            } catch (InvocationTargetException error) {
                call.reject(String.valueOf(error.getCause()), error.getCause() instanceof Exception ? (Exception) error.getCause() : null);
            } catch (IllegalAccessException error) {
                call.reject(error.toString(), error);
            }
        });
        return call;
    }

    private static Method pluginMethod(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(PluginMethod.class)
                && method.getParameterCount() == 1 && method.getParameterTypes()[0] == PluginCall.class) return method;
        }
        return null;
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        int code = requestCodes.incrementAndGet();
        pending.put(code, new Pending(plugin, call, callbackName, null));
        // The activity is driven from its UI thread, as on a device.
        activity.runOnUiThread(() -> activity.startActivityForResult(intent, code));
    }

    void requestPermissions(Plugin plugin, String[] aliases, String[] permissions, PluginCall call, String callbackName) {
        int code = requestCodes.incrementAndGet();
        pending.put(code, new Pending(plugin, call, callbackName, aliases));
        activity.runOnUiThread(() -> activity.requestPermissions(permissions, code));
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        Pending answer = pending.remove(requestCode);
        if (answer != null) {
            invoke(answer, new Class<?>[] { PluginCall.class, ActivityResult.class }, answer.call, new ActivityResult(resultCode, data));
        }
    }

    void onRequestPermissionsResult(int requestCode) {
        Pending answer = pending.remove(requestCode);
        if (answer != null) {
            answer.plugin.permissionsAnswered(answer.aliases);
            invoke(answer, new Class<?>[] { PluginCall.class }, answer.call);
        }
    }

    /** Finds the named callback in the plugin's class or the classes it extends. */
    private static void invoke(Pending answer, Class<?>[] types, Object... arguments) {
        for (Class<?> type = answer.plugin.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod(answer.callbackName, types);
                method.setAccessible(true);
                method.invoke(answer.plugin, arguments);
                return;
            } catch (NoSuchMethodException next) {
                // Declared higher up, as VideoExportPlugin's callback is for its subclasses.
            } catch (InvocationTargetException | IllegalAccessException error) {
                Throwable cause = error.getCause() == null ? error : error.getCause();
                answer.call.reject(String.valueOf(cause), cause instanceof Exception ? (Exception) cause : null);
                return;
            }
        }
        answer.call.reject("No callback " + answer.callbackName);
    }

    void destroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        calls.shutdown();
    }
}

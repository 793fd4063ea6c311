/*
 * Stand-in of Capacitor's PluginCall (see README.md): one call from the web layer, with its JSON
 * options, read with the getters the plugins use, and settled by resolve or reject. Each settlement
 * is handed to whoever made the call through the bridge.
 */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed getters read the stored options and give the default when the key is missing or holds
 * another type; getObject and getArray return copies reparsed from the value's text, and each
 * resolve or reject goes straight to the listener.
 */
public class PluginCall {
    /** Receives each settlement of a call: resolved with data, or rejected with message and code. */
    public interface Listener {
        void settled(PluginCall call, boolean resolved, JSObject data);
    }

    private final String pluginId;
    private final String methodName;
    private final JSObject data;
    private final Listener listener;

    public PluginCall(String pluginId, String methodName, JSObject data, Listener listener) {
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.data = data;
        this.listener = listener;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getMethodName() {
        return methodName;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        return data.getString(name);
    }

    public String getString(String name, String defaultValue) {
        return data.getString(name, defaultValue);
    }

    public Integer getInt(String name) {
        return getInt(name, null);
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Long getLong(String name) {
        return getLong(name, null);
    }

    public Long getLong(String name, Long defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer || value instanceof Long ? Long.valueOf(((Number) value).longValue()) : defaultValue;
    }

    public Boolean getBoolean(String name) {
        return getBoolean(name, null);
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSObject getObject(String name) {
        return getObject(name, null);
    }

    public JSObject getObject(String name, JSObject defaultValue) {
        Object value = data.opt(name);
        try {
            return value instanceof JSONObject ? new JSObject(value.toString()) : defaultValue;
        } catch (JSONException error) {
            return defaultValue;
        }
    }

    public JSArray getArray(String name) {
        Object value = data.opt(name);
        try {
            return value instanceof JSONArray ? new JSArray(value.toString()) : null;
        } catch (JSONException error) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject value) {
        listener.settled(this, true, value);
    }

    public void reject(String message) {
        reject(message, null, null);
    }

    public void reject(String message, String code) {
        reject(message, code, null);
    }

    public void reject(String message, Exception error) {
        reject(message, null, error);
    }

    /**
     * The exception is ignored here, so the settlement carries only message and code; Capacitor's
     * PluginCall also logs it.
     */
    public void reject(String message, String code, Exception error) {
        JSObject value = new JSObject().put("message", message);
        if (code != null) value.put("code", code);
        listener.settled(this, false, value);
    }
}

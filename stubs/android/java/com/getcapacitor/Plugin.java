/*
 * Stand-in of Capacitor's Plugin base class (see README.md): what a plugin reaches of its host,
 * activities started for a result, and permissions asked for by alias. The bridge answers both
 * through the method named in the request, which gets the same PluginCall.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Plugin {
    private Bridge bridge;
    /** Aliases whose last request ended with a permission refused. */
    private final Set<String> denied = new HashSet<>();

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public void load() {}

    protected void handleOnDestroy() {}

    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, call, intent, callbackName);
    }

    String[] permissions(String alias) {
        CapacitorPlugin annotation = getClass().getAnnotation(CapacitorPlugin.class);
        for (Permission permission : annotation.permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        throw new IllegalArgumentException("Unknown permission alias " + alias);
    }

    /** Whether every permission of the alias is granted. */
    private boolean granted(String alias) {
        for (String permission : permissions(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public PermissionState getPermissionState(String alias) {
        if (granted(alias)) return PermissionState.GRANTED;
        synchronized (denied) {
            return denied.contains(alias) ? PermissionState.DENIED : PermissionState.PROMPT;
        }
    }

    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        requestPermissionForAliases(new String[] { alias }, call, callbackName);
    }

    public void requestPermissionForAliases(String[] aliases, PluginCall call, String callbackName) {
        List<String> permissions = new ArrayList<>();
        for (String alias : aliases) {
            for (String permission : permissions(alias)) permissions.add(permission);
        }
        bridge.requestPermissions(this, aliases, permissions.toArray(new String[0]), call, callbackName);
    }

    /** Records which of the requested aliases the user refused, before the callback reads them. */
    void permissionsAnswered(String[] aliases) {
        synchronized (denied) {
            for (String alias : aliases) {
                if (granted(alias)) denied.remove(alias);
                else denied.add(alias);
            }
        }
    }
}

/*
 * Stand-in of Capacitor's configuration (see README.md): the web layer is served from
 * https://localhost, Capacitor's default origin on Android.
 */
package com.getcapacitor;

public class CapConfig {
    public String getAndroidScheme() {
        return "https";
    }

    public String getHostname() {
        return "localhost";
    }
}

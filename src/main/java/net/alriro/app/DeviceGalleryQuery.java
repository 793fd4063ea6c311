/*
 * Validation and decision helpers for the plugin: they check photo ids and paging cursors, and map
 * API level and granted permissions to an access level.
 */
package net.alriro.app;

import android.os.Build;

final class DeviceGalleryQuery {
    static long id(String value) {
        // At most 19 digits with no leading zero; a value above Long.MAX_VALUE passes the pattern,
        // but parseLong then throws.
        if (value == null || !value.matches("[1-9][0-9]{0,18}")) throw new IllegalArgumentException("invalid_gallery_id");
        return Long.parseLong(value);
    }

    static String[] cursor(String value) {
        if (value == null) return null;
        if (!value.matches("[0-9]{1,19}:[1-9][0-9]{0,18}")) throw new IllegalArgumentException("invalid_gallery_cursor");
        String[] parts = value.split(":");
        // These parses only reject overflow; the parts stay strings for use as selection
        // arguments.
        Long.parseLong(parts[0]); id(parts[1]);
        return parts;
    }

    static String access(int sdk, boolean legacy, boolean images, boolean selected) {
        if (sdk <= Build.VERSION_CODES.S_V2) return legacy ? "full" : "denied";
        if (images) return "full";
        // Only API 34+ yields "limited"; on 33 selected alone counts as denied.
        if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && selected) return "limited";
        return "denied";
    }
}

/*
 * One session token per server, kept encrypted with a keystore key.
 */
package net.alriro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionStorageTest {
    /**
     * Both tokens are 64 lowercase hex characters; the second test shows 63 characters or upper
     * case refused by set.
     */
    private static final String A = "a".repeat(64);
    private static final String B = "0123456789abcdef".repeat(4);
    @Rule public final WebCalls calls = new WebCalls();


    /**
     * Options of a set call, built by concatenation, so neither value may hold a quote.
     */
    private String set(String server, String token) {
        return "{\"server\":\"" + server + "\",\"token\":\"" + token + "\"}";
    }

    @Test
    public void keepsOneTokenPerServer() {
        calls.resolve("SessionStorage", "set", set("https://a.example", A));
        calls.resolve("SessionStorage", "set", set("https://b.example", B));
        assertEquals(A, calls.resolve("SessionStorage", "get", "{\"server\":\"https://a.example\"}").getString("token"));
        assertEquals(B, calls.resolve("SessionStorage", "get", "{\"server\":\"https://b.example\"}").getString("token"));
        // A server with no stored token resolves without a token key rather than rejecting.
        assertFalse(calls.resolve("SessionStorage", "get", "{\"server\":\"https://c.example\"}").has("token"));
        // Removing one server's token leaves the other's, as the next two checks show.
        calls.resolve("SessionStorage", "remove", "{\"server\":\"https://a.example\"}");
        assertFalse(calls.resolve("SessionStorage", "get", "{\"server\":\"https://a.example\"}").has("token"));
        assertEquals(B, calls.resolve("SessionStorage", "get", "{\"server\":\"https://b.example\"}").getString("token"));
        // Nothing in the preferences holds a token in clear.
        SharedPreferences preferences = calls.web.activity.getSharedPreferences("edito_sessions", Context.MODE_PRIVATE);
        // Each stored value is searched for B as plain text.
        for (Object stored : preferences.getAll().values()) assertFalse(stored.toString().contains(B));
    }

    @Test
    public void refusesBadInputAndAlteredOrMovedValues() {
        String failed = "session_storage_failed";
        assertEquals(failed, calls.reject("SessionStorage", "set", set("https://a.example", A.substring(1))));
        assertEquals(failed, calls.reject("SessionStorage", "set", set("https://a.example", A.toUpperCase())));
        // An empty server is refused even by get.
        assertEquals(failed, calls.reject("SessionStorage", "get", "{\"server\":\"\"}"));

        calls.resolve("SessionStorage", "set", set("https://a.example", A));
        calls.resolve("SessionStorage", "set", set("https://b.example", B));
        SharedPreferences preferences = calls.web.activity.getSharedPreferences("edito_sessions", Context.MODE_PRIVATE);
        Map<String, ?> entries = preferences.getAll();
        // Map order is not fixed, so names[0] may belong to either server; both entries are
        // spoiled below, so either order gives the same result.
        String[] names = entries.keySet().toArray(new String[0]);
        String first = (String) entries.get(names[0]);
        // The first entry's value copied under the second entry's name, and the first one altered.
        char last = first.charAt(first.length() - 2);
        // commit writes at once, so the next get reads the changed values.
        preferences.edit()
            .putString(names[1], first)
            .putString(names[0], first.substring(0, first.length() - 2) + (last == 'A' ? 'B' : 'A') + first.charAt(first.length() - 1))
            .commit();
        // Both are refused: one entry now holds an altered value, the other a value stored for
        // another entry, so a value is checked against the entry it was stored in.
        assertEquals(failed, calls.reject("SessionStorage", "get", "{\"server\":\"https://a.example\"}"));
        assertEquals(failed, calls.reject("SessionStorage", "get", "{\"server\":\"https://b.example\"}"));
    }
}

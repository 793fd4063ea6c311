/*
 * MainActivity starts, its bridge loads the seven plugins, and a call through it settles.
 */
package net.alriro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public final WebCalls calls = new WebCalls();


    @Test
    public void startsWithSevenPluginsAndAnswersCalls() {
        assertEquals(
            Arrays.asList("SaveImage", "SaveVideo", "MediaCache", "PhotoLibrary", "DeviceGallery", "ClipEditor", "SessionStorage"),
            new ArrayList<>(calls.web.activity.getBridge().getPlugins().keySet()));
        // The WebView here has no message listener, so the binary path reports itself unavailable.
        assertFalse(calls.resolve("PhotoLibrary", "binarySupport", "{}").optBoolean("available", true));
        assertEquals("UNIMPLEMENTED", calls.reject("PhotoLibrary", "unknown", "{}"));
    }
}

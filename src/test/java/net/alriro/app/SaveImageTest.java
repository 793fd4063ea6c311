/*
 * Sharing a copy of a library image, and saving one through the document picker,
 * with the checks on names and paths that both rest on.
 */
package net.alriro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.console.WebLayer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Calls SaveImage's shareCopy and save with artifact paths and export names, and checks the copies
 * it writes and the calls it refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveImageTest {
    /**
     * A 64-character hex scope; calls.artifact places the test files under it.
     */
    private static final String SCOPE = "7e".repeat(32);
    @Rule public final WebCalls calls = new WebCalls();


    /**
     * The options for both methods: the source path and the export name, with no scope field.
     */
    private static String export(String path, String name) {
        return "{\"path\":\"" + path + "\",\"name\":\"" + name + "\"}";
    }

    @Test
    public void sharesACopyUnderTheFixedName() throws Exception {
        // The share copy goes to share/ in the cache directory, under the name passed in.
        Uri shared = Uri.parse(calls.resolve("SaveImage", "shareCopy", export(calls.artifact(SCOPE, new byte[] { 1, 2 }), "edito.png")).getString("uri"));
        File copy = new File(shared.getPath());
        assertEquals(new File(calls.web.activity.getCacheDir(), "share/edito.png"), copy);
        assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(copy.toPath()));
        // A second share with the same name overwrites the first copy in place.
        calls.resolve("SaveImage", "shareCopy", export(calls.artifact(SCOPE, new byte[] { 3 }), "edito.png"));
        assertArrayEquals(new byte[] { 3 }, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void savesThroughTheDocumentPicker() throws Exception {
        String path = calls.artifact(SCOPE, new byte[] { 4, 5, 6 });
        // save takes names of the form photo- plus eight lowercase hex digits plus .png.
        WebLayer.Call save = calls.send("SaveImage", "save", export(path, "photo-0a1b2c3d.png"));
        ShadowActivity.IntentForResult picker = calls.startedForResult();
        // save opens the document picker to create a PNG, with the export name as the suggested
        // title.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("image/png", picker.intent.getType());
        assertEquals("photo-0a1b2c3d.png", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        File out = new File(calls.web.activity.getCacheDir(), "out.png");
        // Answering the picker with a file makes save copy the artifact's bytes into it and
        // resolve saved true.
        calls.web.answerActivity(picker, out);
        assertTrue(calls.await(save).data().getBoolean("saved"));
        assertArrayEquals(new byte[] { 4, 5, 6 }, Files.readAllBytes(out.toPath()));

        WebLayer.Call cancelled = calls.send("SaveImage", "save", export(path, "photo-0a1b2c3d.png"));
        // Cancelling the picker resolves saved false instead of rejecting.
        calls.web.answerActivity(calls.startedForResult(), null);
        assertFalse(calls.await(cancelled).data().getBoolean("saved"));
    }

    @Test
    public void refusesOtherNamesAndPaths() throws Exception {
        String path = calls.artifact(SCOPE, new byte[] { 7 });
        // shareCopy takes edito.png but refuses photo.png and any name with a path in it.
        assertEquals("Invalid image export", calls.reject("SaveImage", "shareCopy", export(path, "photo.png")));
        assertEquals("Invalid image export", calls.reject("SaveImage", "shareCopy", export(path, "../edito.png")));
        File outside = new File(calls.web.activity.getFilesDir(), "elsewhere");
        Files.write(outside.toPath(), new byte[] { 1 });
        // A file in the app's files directory but outside the library passes the name check, then
        // fails as "Share copy failed".
        assertEquals("Share copy failed", calls.reject("SaveImage", "shareCopy", export(outside.getPath(), "edito.png")));
        // Uppercase hex digits make the save name invalid.
        assertEquals("Invalid image export", calls.reject("SaveImage", "save", export(path, "photo-0A1B2C3D.png")));
        // save reports a source outside the library as no longer available.
        assertEquals("Export no longer available", calls.reject("SaveImage", "save", export(outside.getPath(), "photo-0a1b2c3d.png")));
        // None of the refused saves opened a picker.
        assertNull(calls.web.nextStartedForResult());
    }
}

/*
 * A video received in chunks and saved to Movies or shared through a chooser, the
 * checks of begin, append and finish, and the pruning of staged copies.
 */
package net.alriro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveVideoTest {
    /**
     * The content is compared byte for byte after saving, staging and reading back. At 28 bytes it
     * lets received split it into chunks of 10 and 18.
     */
    private static final byte[] VIDEO = "not really an mp4, but bytes".getBytes();
    /**
     * Public and non-static, as JUnit requires of a Rule field; every plugin call below goes
     * through it.
     */
    @Rule public final WebCalls calls = new WebCalls();


    /**
     * Opens an upload session and returns the id that append, finish and discard take. The JSON is
     * built by plain concatenation, so name and mime must hold no quote or backslash.
     */
    private String begin(int size, String name, String mime) {
        return calls.resolve("SaveVideo", "begin", "{\"size\":" + size + ",\"name\":\"" + name + "\",\"mime\":\"" + mime + "\"}").getString("id");
    }

    /**
     * Builds only the options of an append call, with the bytes in Base64 without line breaks so
     * they stay one JSON string. The caller chooses resolve or reject.
     */
    private String append(String id, byte[] bytes) {
        return "{\"id\":\"" + id + "\",\"data\":\"" + Base64.encodeToString(bytes, Base64.NO_WRAP) + "\"}";
    }

    /**
     * Begins a session sized exactly to VIDEO and sends it in two appends, 10 bytes then the other
     * 18, so finish sees a complete file built from more than one chunk.
     */
    private String received(String name) {
        String id = begin(VIDEO.length, name, "video/mp4");
        calls.resolve("SaveVideo", "append", append(id, Arrays.copyOfRange(VIDEO, 0, 10)));
        calls.resolve("SaveVideo", "append", append(id, Arrays.copyOfRange(VIDEO, 10, VIDEO.length)));
        return id;
    }

    @Test
    public void savesTheVideoToMovies() throws Exception {
        String id = received("video-0a1b2c3d.mp4");
        assertTrue(calls.resolve("SaveVideo", "finish", "{\"id\":\"" + id + "\"}").getBoolean("saved"));
        ContentResolver resolver = calls.web.activity.getContentResolver();
        // The row is looked for on the primary external volume.
        Uri videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // The indexes read below, 0 to 3, follow the order of this projection.
        try (Cursor rows = resolver.query(videos, new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING }, null, null, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("video-0a1b2c3d.mp4", rows.getString(1));
            // Only the prefix is checked, so any subfolder after Movies/Edito passes.
            assertTrue(rows.getString(2).startsWith("Movies/Edito"));
            // IS_PENDING at 0 means the row was released after the bytes were written.
            assertEquals(0, rows.getInt(3));
            // A row's content URI is its _ID appended to the collection URI.
            try (InputStream saved = resolver.openInputStream(ContentUris.withAppendedId(videos, rows.getLong(0)))) {
                assertArrayEquals(VIDEO, saved.readAllBytes());
            }
        }
        // finish ends the session, so the next video can begin.
        begin(4, "video-0a1b2c3d.webm", "video/webm");
    }

    @Test
    public void sharesAStagedCopyThroughAChooser() throws Exception {
        String id = received("video-0a1b2c3d.mp4");
        // With share set, finish resolves without a saved key and starts an activity instead.
        assertFalse(calls.resolve("SaveVideo", "finish", "{\"id\":\"" + id + "\",\"share\":true}").has("saved"));
        Intent chooser = calls.web.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the SEND intent it offers in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // FileProvider URIs are not exported, so the receiving app can read the stream only
        // through this grant.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("net.alriro.app.fileprovider", stream.getAuthority());
        // The first path segment names the provider root, here the video-delivery cache folder
        // used by the pruning test.
        assertEquals("video-delivery", stream.getPathSegments().get(0));
        try (InputStream staged = calls.web.activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(VIDEO, staged.readAllBytes());
        }
    }

    @Test
    public void checksBeginAppendAndFinish() {
        String id = begin(VIDEO.length, "video-0a1b2c3d.mp4", "video/mp4");
        // A second begin while a session is open is refused as busy, whatever its size or name.
        assertEquals("Video export busy", calls.reject("SaveVideo", "begin", "{\"size\":4,\"name\":\"video-0a1b2c3d.mp4\",\"mime\":\"video/mp4\"}"));
        // 29 bytes into a session declared as 28 overflow it and are refused, but the session
        // stays open, as the next append shows.
        assertEquals("Cannot write video export", calls.reject("SaveVideo", "append", append(id, new byte[VIDEO.length + 1])));
        calls.resolve("SaveVideo", "append", append(id, new byte[3]));
        // After 3 of 28 bytes, finish is refused with a code, which reject returns in place of the
        // message.
        assertEquals("video_export_source_missing", calls.reject("SaveVideo", "finish", "{\"id\":\"" + id + "\"}"));
        // Discarding an id that is not the open session resolves rather than rejecting.
        calls.resolve("SaveVideo", "discard", "{\"id\":\"other\"}");
        // Discarding the real id ends the session, which is why the begins below are not refused
        // as busy.
        calls.resolve("SaveVideo", "discard", "{\"id\":\"" + id + "\"}");
        // A .webm name with an mp4 type is refused as invalid, while the same name with video/webm
        // begins on the next line.
        assertEquals("Invalid video", calls.reject("SaveVideo", "begin", "{\"size\":4,\"name\":\"video-0a1b2c3d.webm\",\"mime\":\"video/mp4\"}"));
        begin(4, "video-0a1b2c3d.webm", "video/webm");
    }

    @Test
    public void stagingPrunesCopiesOlderThanADay() throws Exception {
        File delivery = new File(calls.web.activity.getCacheDir(), "video-delivery");
        // Each staged copy sits in its own subfolder of video-delivery, which is why old and
        // recent are folders and the staged file's grandparent is delivery.
        File old = new File(delivery, "old");
        File recent = new File(delivery, "recent");
        old.mkdirs();
        recent.mkdirs();
        Files.write(new File(old, "a.mp4").toPath(), VIDEO);
        Files.write(new File(recent, "b.mp4").toPath(), VIDEO);
        // Set only after a.mp4 is written, since adding a file updates the folder's time. 25 hours
        // puts old past one day; a.mp4 inside keeps the current time, so old's removal shows
        // pruning goes by the subfolder's time.
        old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        File source = new File(calls.web.activity.getCacheDir(), "source.mp4");
        Files.write(source.toPath(), VIDEO);

        // Called directly, without a plugin call, so only the pruning and the copy are tested.
        File staged = VideoExportPlugin.stage(calls.web.activity, source, "video-0a1b2c3d.mp4");
        assertFalse(old.exists());
        assertTrue(new File(recent, "b.mp4").isFile());
        assertEquals(delivery, staged.getParentFile().getParentFile());
        assertArrayEquals(VIDEO, Files.readAllBytes(staged.toPath()));
    }
}

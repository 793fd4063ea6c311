/*
 * Authenticated media downloaded into a leased cache from a media server on this machine,
 * forgotten by group or family, and a cached video exported; then the URL and response checks, and
 * eviction.
 */
package net.alriro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;
import com.getcapacitor.console.WebLayer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaCacheTest {
    /**
     * The 5-byte body sent by every response that is not slow or short.
     */
    private static final byte[] JPEG = { (byte) 0xff, (byte) 0xd8, 1, 2, 3 };
    /**
     * Counts hits per path. It is concurrent because the server's pool threads update it while the
     * test reads it.
     */
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    /**
     * Holds the rest of a slow body back until a test or stop counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    @Rule public final WebCalls calls = new WebCalls();
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        // Port 0 takes a free port, which is read back into base once the server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            // A request counts as signed only when both headers match the token "t" and owner "u"
            // that open sends.
            boolean signed = "Bearer t".equals(exchange.getRequestHeaders().getFirst("Authorization"))
                && "u".equals(exchange.getRequestHeaders().getFirst("X-Photo-User"));
            String type = path.contains("/webm/") ? "video/webm" : path.contains("/video/") ? "video/mp4"
                : path.contains("/png/") ? "image/png" : "image/jpeg";
            exchange.getResponseHeaders().add("Content-Type", type);
            // Unsigned requests get 401 and paths containing /missing/ get 404. The Content-Type
            // above is still set from the path.
            int status = !signed ? 401 : path.contains("/missing/") ? 404 : 200;
            if (path.contains("/slow/") || path.contains("/short/")) {
                // A slow body is chunked; a short one declares more bytes than it sends.
                exchange.sendResponseHeaders(status, path.contains("/slow/") ? 0 : 100);
                exchange.getResponseBody().write(JPEG);
                exchange.getResponseBody().flush();
                if (path.contains("/slow/")) {
                    // The host JVM's disconnect waits for the body, so the rest comes after 2 s.
                    try {
                        // Waits up to 2 s, or less if the latch is released.
                        release.await(2, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                    // 5 + 95 completes the 100 bytes, sent in chunks.
                    exchange.getResponseBody().write(new byte[95]);
                }
                // A short body closes here after 5 of its declared 100 bytes, so the client gets a
                // truncated response.
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(status, JPEG.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(JPEG);
            }
        });
        // A cached thread pool keeps a waiting slow handler from blocking the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Counting down before stop frees any handler still waiting on a slow body.
        release.countDown();
        server.stop(0);
    }

    private String open(String request, String url, String group, String more) {
        // Builds open's options: scope "s", token "t", owner "u", and an expiry one hour ahead in
        // milliseconds. more is appended as written, so it must start with a comma.
        return "{\"request\":\"" + request + "\",\"url\":\"" + url + "\",\"scope\":\"s\",\"group\":\"" + group
            + "\",\"token\":\"t\",\"owner\":\"u\",\"expires\":\"" + (System.currentTimeMillis() + 3_600_000) + "\"" + more + "}";
    }

    private String image(String item) {
        // The thumbnail path that open accepts. A path under /api/other is refused in the
        // last-but-one test.
        return base + "/api/wardrobe/items/" + item + "/image/1/thumb";
    }

    private JSObject opened(String request, String url, String group) {
        return calls.resolve("MediaCache", "open", open(request, url, group, ""));
    }

    @Test
    public void downloadsOnceAndLeasesTheCachedFile() throws Exception {
        JSObject first = opened("r1", image("ab12"), "a:1");
        assertArrayEquals(JPEG, Files.readAllBytes(new File(first.getString("path")).toPath()));
        JSObject second = opened("r2", image("ab12"), "a:1");
        assertEquals(first.getString("path"), second.getString("path"));
        assertNotEquals(first.getString("lease"), second.getString("lease"));
        // The same URL and group opened twice hit the server once, share one file, and get
        // different leases.
        assertEquals(1, (int) requests.get("/api/wardrobe/items/ab12/image/1/thumb"));
        calls.resolve("MediaCache", "release", "{\"lease\":\"" + first.getString("lease") + "\"}");
        // Releasing a lease keeps the cached file on disk.
        assertTrue(new File(first.getString("path")).isFile());

        // A video served as video/webm is stored with a .webm extension, in a directory named
        // video.
        String video = calls.resolve("MediaCache", "open", open("r3", base + "/webm/api/video/results/abc/media", "a:1", ",\"video\":true")).getString("path");
        assertTrue(video, video.endsWith(".webm") && new File(video).getParentFile().getName().equals("video"));
    }

    @Test
    public void forgetsGroupsAndFamilies() throws Exception {
        File a1 = new File(opened("r1", image("a1"), "a:1").getString("path"));
        File a2 = new File(opened("r2", image("a2"), "a:2").getString("path"));
        File a3 = new File(opened("r3", image("a3"), "a:3").getString("path"));
        File b1 = new File(opened("r4", image("b1"), "b:1").getString("path"));
        // Forgetting group a:1 removes only that group's file.
        calls.resolve("MediaCache", "forget", "{\"scope\":\"s\",\"group\":\"a:1\"}");
        assertFalse(a1.exists());
        assertTrue(a2.exists() && a3.exists());
        // Forgetting family a while keeping a:2 removes a:3 and leaves both a:2 and family b.
        calls.resolve("MediaCache", "forget", "{\"scope\":\"s\",\"family\":\"a\",\"keep\":[\"a:2\"]}");
        assertTrue(a2.exists() && b1.exists());
        assertFalse(a3.exists());

        // The slow download runs in group a:4. The test waits until the server has seen it,
        // forgets the group, then releases the body, and the open still fails.
        WebLayer.Call slow = calls.send("MediaCache", "open", open("r5", base + "/slow" + image("a4").substring(base.length()), "a:4", ""));
        calls.web.idleUntil(() -> requests.containsKey("/slow/api/wardrobe/items/a4/image/1/thumb"), 10_000);
        calls.resolve("MediaCache", "forget", "{\"scope\":\"s\",\"group\":\"a:4\"}");
        release.countDown();
        assertEquals("Media cache unavailable", calls.await(slow).data().getString("message"));
    }

    @Test
    public void exportsACachedVideoToMovies() throws Exception {
        // /api/video/ is served as video/mp4 under the test server's type rule.
        String lease = calls.resolve("MediaCache", "open", open("r1", base + "/api/video/results/abc/media", "v:1", ",\"video\":true")).getString("lease");
        assertTrue(calls.resolve("MediaCache", "exportFile", "{\"lease\":\"" + lease + "\",\"id\":\"abcdef0123\"}").getBoolean("saved"));
        try (Cursor rows = calls.web.activity.getContentResolver().query(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            new String[] { MediaStore.Video.Media.DISPLAY_NAME }, null, null, null)) {
            assertTrue(rows.moveToFirst());
            // The exported name is "video-" plus the first 8 characters of the id, then ".mp4".
            assertEquals("video-abcdef01.mp4", rows.getString(0));
        }
        String image = opened("r2", image("ab12"), "v:1").getString("lease");
        // An image lease has no video to export.
        assertEquals("video_export_source_missing", calls.reject("MediaCache", "exportFile", "{\"lease\":\"" + image + "\",\"id\":\"abcdef0123\"}"));
    }

    @Test
    public void refusesBadRequestsAndResponses() throws Exception {
        String path = "/api/wardrobe/items/ab12/image/1/thumb";
        String invalid = "Invalid media request";
        assertEquals(invalid, calls.reject("MediaCache", "open", open("b1", base.replace("//", "//me@") + path, "a:1", "")));
        assertEquals(invalid, calls.reject("MediaCache", "open", open("b2", base + "/api/other/1", "a:1", "")));
        assertEquals(invalid, calls.reject("MediaCache", "open", open("b3", base.replace("127.0.0.1", "localhost") + path, "a:1", "")));
        assertEquals(invalid, calls.reject("MediaCache", "open", open("b4", image("ab12"), "a:1", "").replaceFirst("\"expires\":\"[0-9]+\"", "\"expires\":\"soon\"")));

        String unavailable = "Media cache unavailable";
        // An expiry of 1 ms since the epoch is numeric but long past, so it fails as unavailable,
        // not invalid.
        assertEquals(unavailable, calls.reject("MediaCache", "open", open("b5", image("ab12"), "a:1", "").replaceFirst("\"expires\":\"[0-9]+\"", "\"expires\":\"1\"")));
        // A response labeled image/png fails as unavailable.
        assertEquals(unavailable, calls.reject("MediaCache", "open", open("b6", base + "/png" + path, "a:1", "")));
        // A body shorter than its declared length fails as unavailable.
        assertEquals(unavailable, calls.reject("MediaCache", "open", open("b7", base + "/short" + path, "a:1", "")));
        WebLayer.Call missing = calls.await(calls.send("MediaCache", "open", open("b8", base + "/missing" + path, "a:1", "")));
        assertEquals("Media download failed", missing.data().getString("message"));
        // A 404 comes back as a download failure carrying the status as its code.
        assertEquals("404", missing.data().getString("code"));

        WebLayer.Call slow = calls.send("MediaCache", "open", open("r3", base + "/slow" + path, "a:1", ""));
        calls.web.idleUntil(() -> requests.containsKey("/slow" + path), 10_000);
        // Request id r3 is still in flight, so opening another URL under r3 is refused as invalid.
        assertEquals(invalid, calls.reject("MediaCache", "open", open("r3", image("cd34"), "a:1", "")));
        calls.resolve("MediaCache", "cancel", "{\"request\":\"r3\"}");
        // Cancelling r3 ends the slow download as unavailable.
        assertEquals(unavailable, calls.await(slow).data().getString("message"));
    }

    private static String sha256(String value) throws Exception {
        StringBuilder hex = new StringBuilder();
        // The lowercase hex SHA-256 of the UTF-8 bytes, two digits per byte.
        for (byte item : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", item & 0xff));
        return hex.toString();
    }

    /** A file of the given size at the cache name of an image URL in group g:1, without writing its bytes. */
    private File cached(String url, long bytes, long modified) throws Exception {
        // The path under edito-media is: hash of scope "s", then image, then the first 16 hex
        // digits of the hash of family "g", the hash of group "g:1" and the hash of the URL,
        // joined by dashes, with .jpg.
        File file = new File(calls.web.activity.getCacheDir(), "edito-media/" + sha256("s") + "/image/"
            + sha256("g").substring(0, 16) + "-" + sha256("g:1") + "-" + sha256(url) + ".jpg");
        file.getParentFile().mkdirs();
        // setLength gives the file its size without writing content.
        try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
            sparse.setLength(bytes);
        }
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void evictsTheOldestUnleasedFilesOrPublishesAOneOffFile() throws Exception {
        long mib = 1024 * 1024;
        long now = System.currentTimeMillis();
        // 40 + 24 = 64 MiB is already cached. The 5-byte download of image 03 then evicts the
        // oldest 40 MiB file and keeps the 24 MiB one.
        File oldest = cached(image("01"), 40 * mib, now - 20_000);
        File older = cached(image("02"), 24 * mib, now - 10_000);
        String fresh = opened("r1", image("03"), "g:1").getString("path");
        assertFalse(oldest.exists());
        assertTrue(older.exists());
        // The downloaded file sits at the computed cache name. Calling cached on it resets its
        // length to 5 bytes, which is the length it already has.
        assertEquals(cached(image("03"), JPEG.length, now).getPath(), fresh);

        // A leased file that fills the cache leaves no room, so the next download is a one-off file.
        File full = cached(image("04"), 64 * mib, now);
        // Image 04 is already present at its cache name, so open leases that 64 MiB file as it is.
        assertEquals(full.getPath(), opened("r2", image("04"), "g:1").getString("path"));
        JSObject oneOff = opened("r3", image("05"), "g:1");
        File published = new File(oneOff.getString("path"));
        // The one-off file has a name other than the cache name. cached here also leaves an empty
        // file at that cache name.
        assertNotEquals(cached(image("05"), 0, now).getName(), published.getName());
        assertTrue(published.isFile());
        calls.resolve("MediaCache", "release", "{\"lease\":\"" + oneOff.getString("lease") + "\"}");
        // Releasing the lease on a one-off file deletes it.
        assertFalse(published.exists());
    }
}

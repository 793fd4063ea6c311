/*
 * Caches authenticated image and video downloads on disk under per-scope directories and hands
 * them to the web layer as leased file paths. open validates the URL, registers a Download under
 * the caller's request id, checks the cache on worker, and on a miss runs transfer on the network
 * pool, which streams to a .part file, evicts older files and publishes the result. Every lease,
 * eviction and publish happens while holding the cache lock, which guards leases and temporary;
 * downloads is concurrent so cancel can reach it without that lock. Callers must release each
 * lease, and forget clears files by group or family prefix.
 */
package net.alriro.app;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "MediaCache")
public class MediaCachePlugin extends VideoExportPlugin {
    private static final long MIB = 1024 * 1024;
    // Family digest prefix, separator, group digest, separator.
    private static final int GROUP_PREFIX_LENGTH = 16 + 1 + 64 + 1;

    /**
     * At most three transfers run at once; cache checks and bookkeeping run on worker instead.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(3);
    /**
     * Striped locks keyed by file identity, so two requests for the same media download one at a
     * time and the second finds the first one's file in transfer's re-check.
     */
    private final Object[] downloadLocks = new Object[32];
    private final Object cache;
    /**
     * Maps a lease id to its leased file; several leases may share one file. Guarded by cache.
     */
    private final Map<String, File> leases;
    /**
     * Files published under random names instead of the regular cache name; they are deleted when
     * their last lease is released. Guarded by cache.
     */
    private final Set<File> temporary;
    /**
     * Maps an in-flight request id to its Download; the entry is removed when the request finishes
     * either way.
     */
    private final Map<String, Download> downloads;

    public MediaCachePlugin() {
        Arrays.setAll(downloadLocks, index -> new Object());
        cache = new Object();
        leases = new HashMap<>();
        temporary = new HashSet<>();
        downloads = new ConcurrentHashMap<>();
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Unknown or finished request ids are ignored, and the call still resolves.
        Download download = downloads.get(call.getString("request", ""));
        if (download != null) download.cancel();
        call.resolve();
    }

    private static String digest(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        // Masking with 0xff keeps negative bytes to two hex digits, e.g. -1 prints as ff, giving a
        // 64-character lowercase name.
        for (byte next : digest) result.append(String.format(Locale.ROOT, "%02x", next & 0xff));
        return result.toString();
    }

    private static String familyPrefix(String family) throws Exception {
        return digest(family).substring(0, 16) + "-";
    }

    private static String groupPrefix(String group) throws Exception {
        // The family is the text before the first colon, or empty when there is none, so "a:1" and
        // "a:2" share a family prefix and differ only in the group digest.
        int separator = group.indexOf(':');
        String family = separator < 0 ? "" : group.substring(0, separator);
        return familyPrefix(family) + digest(group) + "-";
    }

    private File scope(PluginCall call) throws Exception {
        // The scope string is hashed, so any caller value becomes one fixed-length hex directory
        // name under the cache's edito-media folder.
        return new File(new File(getContext().getCacheDir(), "edito-media"), digest(call.getString("scope", "")));
    }

    private static void mkdir(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cache directory unavailable");
    }

    private static void remove(File file) throws IOException {
        if (file.exists() && !file.delete())
            throw new IOException("Cache file could not be removed");
    }

    private static File[] files(File directory) throws IOException {
        // A missing directory counts as empty, but listFiles returning null for an existing one is
        // an error.
        if (!directory.exists()) return new File[0];
        File[] children = directory.listFiles();
        if (children == null) throw new IOException("Cache directory unreadable");
        return children;
    }

    /**
     * Evicts the least recently modified files so that the directory plus required bytes fit in
     * limit, and returns false when leased files keep it over. Example: 50 MiB cached, limit 64,
     * required 20 gives 70, so the oldest unleased files go until used is at most 64.
     */
    private boolean makeRoom(File directory, long limit, long required) throws IOException {
        File[] files = files(directory);
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long used = required;
        for (File file : files) {
            // .part files are downloads in progress: they are not counted and never evicted, but
            // ones older than a day are deleted as abandoned.
            if (file.getName().endsWith(".part")) {
                if (file.lastModified() < System.currentTimeMillis() - 24L * 60L * 60L * 1000L)
                    remove(file);
            } else used += file.length();
        }
        for (File file : files) {
            if (used <= limit) break;
            // Leased files are counted yet kept, which is why the result can stay false.
            if (leases.containsValue(file) || file.getName().endsWith(".part")) continue;
            used -= file.length();
            remove(file);
        }
        return used <= limit;
    }

    @PluginMethod
    public void open(PluginCall call) {
        String request = call.getString("request", "");
        try {
            URL source = new URL(call.getString("url", ""));
            boolean video = Boolean.TRUE.equals(call.getBoolean("video"));
            String path = source.getPath();
            // Plain http is allowed only in debuggable builds and only to 127.0.0.1.
            boolean debugMedia = (getContext().getApplicationInfo().flags
                    & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    && source.getProtocol().equals("http") && source.getHost().equals("127.0.0.1");
            // The URL must carry no user info or fragment, and its path must end in one of the
            // known media endpoints; video requests accept only the video media path. Query
            // strings fall outside getPath and are not checked.
            if ((!source.getProtocol().equals("https") && !debugMedia) || source.getUserInfo() != null || source.getRef() != null || (video
                    ? !path.matches(".*/api/video/results/[a-f0-9]+/media")
                    : !path.matches(".*/api/(wardrobe/items/[a-f0-9]+/image/[0-9]+/(thumb|full)|style/looks/[a-f0-9]+/tryon/[0-9]+/(thumb|full)|fashion/projects/[a-f0-9]+/images/[a-f0-9]+|video/results/[a-f0-9]+/thumbnail)")))
                throw new IOException("Invalid cache media URL");
            // Expiry is compared with System.currentTimeMillis, so it is in epoch milliseconds; a
            // non-numeric value ends in the "Invalid media request" rejection.
            long expires = Long.parseLong(call.getString("expires", "0"));
            Download download = new Download(scope(call), groupPrefix(call.getString("group", "")));
            File directory = new File(download.scope, video ? "video" : "image");
            // File names start with the group prefix so that forget can match them by name.
            String identity = download.prefix + digest(source.toString());
            File target = new File(directory, identity + (video ? ".mp4" : ".jpg"));
            // A video served as WebM is stored under this name, and cached prefers it over the
            // .mp4.
            File webmTarget = new File(directory, identity + ".webm");
            // An empty request id, or one already in flight, is rejected before any work, because
            // the id is the key that cancel uses.
            if (request.isEmpty() || downloads.putIfAbsent(request, download) != null) {
                call.reject("Invalid media request");
                return;
            }
            worker.execute(() -> {
                try {
                    synchronized (cache) {
                        // A cache hit resolves the call with a lease right here, so nothing is
                        // downloaded.
                        if (cached(call, download, expires, target, webmTarget)) {
                            downloads.remove(request);
                            return;
                        }
                        mkdir(directory);
                    }
                    network.execute(() -> {
                        // floorMod keeps negative hash codes in range, e.g. -5 maps to stripe 27.
                        synchronized (downloadLocks[Math.floorMod(identity.hashCode(), downloadLocks.length)]) {
                            transfer(call, download, expires, video, source, target, webmTarget);
                        }
                        // Runs after transfer whether it resolved or rejected, so the request id
                        // can be reused.
                        downloads.remove(request);
                    });
                } catch (Exception error) {
                    downloads.remove(request);
                    call.reject("Media cache unavailable");
                }
            });
        } catch (Exception error) {
            call.reject("Invalid media request");
        }
    }

    /**
     * Throws when the download was cancelled or its expiry has passed, so expired media is never
     * served even from disk; returns false on a miss and leases the file on a hit.
     */
    private boolean cached(PluginCall call, Download download, long expires, File target, File webmTarget) throws IOException {
        download.check();
        if (expires <= System.currentTimeMillis()) throw new IOException("Media expired");
        File cached = webmTarget.isFile() ? webmTarget : target;
        if (!cached.isFile()) return false;
        lease(call, cached);
        return true;
    }

    private void lease(PluginCall call, File file) throws IOException {
        // The fresh modification time makes this file the newest in makeRoom's eviction order.
        if (!file.setLastModified(System.currentTimeMillis())) throw new IOException("Cannot update cached file");
        String lease = UUID.randomUUID().toString();
        leases.put(lease, file);
        JSObject response = new JSObject();
        response.put("lease", lease);
        response.put("path", file.getAbsolutePath());
        call.resolve(response);
    }

    private void transfer(PluginCall call, Download download, long expires, boolean video,
                          URL source, File target, File webmTarget) {
        HttpURLConnection connection = null;
        File temporaryFile = null;
        try {
            synchronized (cache) {
                // Checked again because an earlier download of the same identity may have
                // published the file while this one waited for its lock.
                if (cached(call, download, expires, target, webmTarget)) return;
            }
            connection = (HttpURLConnection) source.openConnection();
            // Stored before check so that cancel can disconnect a blocked connect or read.
            download.connection = connection;
            download.check();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            // Redirects are not followed, so a 3xx status ends in the non-200 rejection carrying
            // that status code.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Authorization", "Bearer " + call.getString("token", ""));
            connection.setRequestProperty("X-Photo-User", call.getString("owner", ""));
            connection.setRequestProperty("Accept-Encoding", "identity");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                call.reject("Media download failed", String.valueOf(status));
                return;
            }
            String contentType = connection.getContentType();
            File destination;
            // The Content-Type must equal one of these strings exactly; it decides between the
            // .webm name and the regular name.
            if (video && "video/webm".equals(contentType)) destination = webmTarget;
            else if ((video ? "video/mp4" : "image/jpeg").equals(contentType)) destination = target;
            else throw new IOException("Invalid media type");
            long expected = connection.getContentLengthLong();
            long perItemLimit = (video ? 256L : 64L) * MIB;
            // Videos may stream up to 512 MiB, but only up to 256 MiB becomes a regular cache
            // entry; images are capped at 64 MiB both ways.
            long limit = video ? 512L * MIB : perItemLimit;
            File directory = destination.getParentFile();
            // Named with the group prefix and .part, so makeRoom skips it and forget still matches
            // it.
            temporaryFile = File.createTempFile(download.prefix, ".part", directory);
            long bytes;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(temporaryFile)) {
                bytes = copy(input, output, limit, download);
            }
            synchronized (cache) {
                download.check();
                // A content length of -1 means the length is unknown, which skips the length
                // comparison; an empty body is always rejected.
                if (bytes == 0 || expected >= 0 && bytes != expected
                        || System.currentTimeMillis() >= expires) throw new IOException("Incomplete or expired media");
                boolean replacing = false;
                // When the file is too large or there is no room, it is published under a random
                // name and tracked in temporary so that release deletes it. Example: a 300 MiB
                // video passes copy's 512 MiB cap but exceeds 256, so it becomes a one-off file.
                if (bytes > perItemLimit || !makeRoom(directory, perItemLimit, bytes))
                    destination = new File(directory, download.prefix + UUID.randomUUID() +
                            (destination.equals(webmTarget) ? ".webm" : video ? ".mp4" : ".jpg"));
                else replacing = true;
                if (!temporaryFile.renameTo(destination))
                    throw new IOException("Cannot publish cached file");
                if (!replacing) {
                    // Clearing temporaryFile stops the finally block from deleting the published
                    // file.
                    temporaryFile = null;
                    temporary.add(destination);
                } else {
                    temporaryFile = null;
                }
                lease(call, destination);
            }
        } catch (Exception error) {
            call.reject("Media cache unavailable");
        } finally {
            if (connection != null) connection.disconnect();
            // Runs on every failure after the .part file was created, including cancellation and
            // size overflow.
            if (temporaryFile != null) {
                try {
                    remove(temporaryFile);
                } catch (IOException cleanup) {
                    Log.w("MediaCache", "Partial cleanup failed", cleanup);
                }
            }
        }
    }

    private static long copy(InputStream input, OutputStream output, long limit, Download download) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            // Checking on every chunk lets cancel and forget stop a long download between reads.
            if (download != null) download.check();
            total += read;
            // Tested before writing, so no more than limit bytes ever reach the file.
            if (total > limit) throw new IOException("Media exceeds transfer limit");
            output.write(buffer, 0, read);
        }
        return total;
    }

    @PluginMethod
    public void release(PluginCall call) {
        worker.execute(() -> {
            try {
                synchronized (cache) {
                    File file = leases.remove(call.getString("lease"));
                    // A file is deleted only when no other lease still points at it and it was a
                    // one-off file; regular cache entries stay for reuse.
                    if (file != null && !leases.containsValue(file) && temporary.remove(file)) remove(file);
                }
                call.resolve();
            } catch (IOException error) {
                call.reject("Could not release media file");
            }
        });
    }

    @PluginMethod
    public void forget(PluginCall call) {
        worker.execute(() -> {
            try {
                String group = call.getString("group");
                String family = call.getString("family");
                // With neither group nor family given, the prefix is empty and matches every file
                // in the scope.
                String requestedPrefix = group != null ? groupPrefix(group) : family != null ? familyPrefix(family) : "";
                Set<String> retained = new HashSet<>();
                JSArray keep = call.getArray("keep");
                // keep applies only together with family: the listed groups' files and downloads
                // survive.
                if (family != null && keep != null) {
                    for (int index = 0; index < keep.length(); index++)
                        retained.add(groupPrefix(keep.getString(index)));
                }
                File mediaScope = scope(call);
                synchronized (cache) {
                    for (Download download : downloads.values()) {
                        // Only the flag is set; the transfer stops at its next check instead of
                        // being disconnected now.
                        if (download.scope.equals(mediaScope) && download.prefix.startsWith(requestedPrefix)
                                && !retained.contains(download.prefix)) download.cancelled = true;
                    }
                    for (String kind : new String[]{"image", "video"}) {
                        for (File file : files(new File(mediaScope, kind))) {
                            String name = file.getName();
                            // Names shorter than 82 characters cannot hold a group prefix, so they
                            // are removed whenever they match requestedPrefix.
                            if (!name.startsWith(requestedPrefix)
                                    || name.length() >= GROUP_PREFIX_LENGTH
                                    && retained.contains(name.substring(0, GROUP_PREFIX_LENGTH))) continue;
                            remove(file);
                            // Leases on removed files are dropped too, so their ids no longer
                            // resolve.
                            leases.values().removeIf(file::equals);
                            temporary.remove(file);
                        }
                    }
                }
                call.resolve();
            } catch (Exception error) {
                call.reject("Could not clear cached media");
            }
        });
    }

    @PluginMethod
    public void exportFile(PluginCall call) {
        worker.execute(() -> {
            File source;
            synchronized (cache) {
                source = leases.get(call.getString("lease"));
            }
            String id = call.getString("id", "");
            // Only leased files in a video directory qualify, and id needs at least eight
            // lowercase hex characters; e.g. "abcdef0123" exports as video-abcdef01.mp4.
            if (source == null || !source.getParentFile().getName().equals("video") || !id.matches("[a-f0-9]{8,}")) {
                call.reject("Cached video unavailable", "video_export_source_missing");
                return;
            }
            exportVideo(call, source, "video-" + id.substring(0, 8) + (source.getName().endsWith(".webm") ? ".webm" : ".mp4"));
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Only the flags are set: running transfers stop at their next check, and shutdown still
        // lets queued network tasks run, which then reject.
        for (Download download : downloads.values()) download.cancelled = true;
        network.shutdown();
        super.handleOnDestroy();
    }

    private static final class Download {
        final File scope;
        final String prefix;
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        Download(File scope, String prefix) {
            this.scope = scope;
            this.prefix = prefix;
        }

        /**
         * Disconnecting makes a blocked connect or read in transfer fail instead of waiting for
         * its timeout.
         */
        void cancel() {
            cancelled = true;
            HttpURLConnection openConnection = connection;
            if (openConnection != null) openConnection.disconnect();
        }

        void check() throws IOException {
            if (cancelled) throw new IOException("Media request cancelled");
        }
    }
}

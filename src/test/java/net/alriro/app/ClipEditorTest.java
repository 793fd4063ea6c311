/*
 * A picked video imported as a clip source, restored and released; a clip cut from
 * it (video through the transformer, AAC audio copied by ClipMuxer) and discarded; then
 * ClipMuxer's packet rules and ClipFiles' pruning. Sources use the plain layout of the media3
 * stand-in (stubs/android/java/androidx/media3/transformer/DefaultMuxer.java).
 */
package net.alriro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import androidx.media3.muxer.MuxerException;

import com.getcapacitor.JSObject;
import com.getcapacitor.console.WebLayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ClipEditorTest {
    /**
     * Every test here sends its ClipEditor calls through this rule and reads the activity's cache
     * directory from it.
     */
    @Rule public final WebCalls calls = new WebCalls();


    /** 20 s of video, a key frame a second, and audio packets every 23 ms unless audio is null. */
    private File source(String name, String audio) throws Exception {
        // The text layout has one "track" line per track, then "sample" lines whose second field
        // is the track index, 0 for video and 1 for audio, and whose third field is a time in
        // microseconds.
        StringBuilder text = new StringBuilder("track video/avc width=64 height=48 durationUs=20000000\n");
        if (audio != null) text.append("track ").append(audio).append(" sample-rate=44100 channel-count=2 durationUs=20000000\n");
        // 20 video samples, at 0, 1 000 000 and so on up to 19 000 000 µs.
        for (int second = 0; second < 20; second++) text.append("sample 0 ").append(second * 1_000_000).append(" 1 00ff\n");
        // Multiples of 23 000 µs below 20 000 000 run from packet 0 to packet 869 (19 987 000 µs),
        // which makes 870 packets. A null audio track stops the loop before its first packet.
        for (int packet = 0; audio != null && packet * 23_000 < 20_000_000; packet++) text.append("sample 1 ").append(packet * 23_000).append(" 1 21\n");
        // The file sits in the activity's cache directory, so pick can hand it to the picker as
        // its answer.
        File file = new File(calls.web.activity.getCacheDir(), name);
        Files.write(file.toPath(), text.toString().getBytes());
        return file;
    }

    /** The times of the samples written for the track of the given MIME type. */
    private static List<Long> times(File output, String mime) throws Exception {
        // tracks holds each track's MIME type in the order the track lines appear. Each sample
        // line's second field indexes into this list, so track lines must come before the samples
        // that refer to them.
        List<String> tracks = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        for (String line : Files.readAllLines(output.toPath())) {
            String[] fields = line.split(" ");
            if (fields[0].equals("track")) tracks.add(fields[1]);
            else if (tracks.get(Integer.parseInt(fields[1])).equals(mime)) times.add(Long.parseLong(fields[2]));
        }
        return times;
    }

    private JSObject pick(File file) throws Exception {
        // maxBytes of 100 000 000 is far above the size of any source here, so the pick is not
        // refused for size.
        WebLayer.Call pick = calls.send("ClipEditor", "pick", "{\"maxBytes\":100000000}");
        ShadowActivity.IntentForResult picker = calls.startedForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("video/*", picker.intent.getType());
        // Answering the picker with the file lets the pick call resolve with id, name, size and
        // path.
        calls.web.answerActivity(picker, file);
        return calls.await(pick).data();
    }

    @Test
    public void picksRestoresAndReleasesASource() throws Exception {
        File file = source("source.clip", "audio/mp4a-latm");
        JSObject picked = pick(file);
        String id = picked.getString("id");
        // The id must survive a round trip through UUID.fromString unchanged, which means it is a
        // canonical UUID string.
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals("source.clip", picked.getString("name"));
        assertEquals(file.length(), picked.getLong("size"));
        // restore reports available only when the size it is given matches the stored copy. The
        // same id with size 1 reports false.
        assertTrue(calls.resolve("ClipEditor", "restore", "{\"id\":\"" + id + "\",\"size\":" + file.length() + "}").getBoolean("available"));
        assertFalse(calls.resolve("ClipEditor", "restore", "{\"id\":\"" + id + "\",\"size\":1}").getBoolean("available"));
        calls.resolve("ClipEditor", "release", "{\"id\":\"" + id + "\"}");
        // release deletes the copy at the path that pick reported.
        assertFalse(new File(picked.getString("path")).exists());
        // An id that is not a UUID, here a relative path, is rejected outright instead of being
        // reported unavailable.
        assertEquals("invalid_clip_handle", calls.reject("ClipEditor", "restore", "{\"id\":\"../x\",\"size\":1}"));

        WebLayer.Call cancelled = calls.send("ClipEditor", "pick", "{\"maxBytes\":100000000}");
        calls.web.answerActivity(calls.startedForResult(), null);
        // A cancelled picker, answered with null, resolves with an empty object.
        assertEquals(0, calls.await(cancelled).data().length());
        // A limit of 10 bytes is smaller than the file, so the pick fails with
        // video_clip_too_large. A limit of 0 gives video_picker_failed instead.
        for (String limit : new String[] { "10", "0" }) {
            WebLayer.Call refused = calls.send("ClipEditor", "pick", "{\"maxBytes\":" + limit + "}");
            calls.web.answerActivity(calls.startedForResult(), file);
            assertEquals(limit.equals("0") ? "video_picker_failed" : "video_clip_too_large", calls.await(refused).data().getString("message"));
        }
    }

    @Test
    public void cutsAClipAndDiscardsIt() throws Exception {
        String source = pick(source("source.clip", "audio/mp4a-latm")).getString("id");
        String id = UUID.randomUUID().toString();
        // start and end are in milliseconds: 2 s to 5 s of the 20 s source.
        String cut = "{\"source\":\"" + source + "\",\"id\":\"" + id + "\",\"start\":2000,\"end\":5000}";
        File output = new File(calls.resolve("ClipEditor", "cut", cut).getString("path"));
        // The video samples at 2, 3 and 4 s are kept and shifted by -2 s, which gives 0, 1 and 2
        // s. The sample at exactly 5 s is left out.
        assertEquals(List.of(0L, 1_000_000L, 2_000_000L), times(output, "video/avc"));
        List<Long> audio = times(output, "audio/mp4a-latm");
        // Packets 87 (2.001 s) to 216, the last that ends by 5 s, shifted by -2 s.
        assertEquals(130, audio.size());
        // Packet 87 is at 87 × 23 000 = 2 001 000 µs, and minus 2 000 000 that gives 1 000.
        assertEquals(1_000L, (long) audio.get(0));
        // 4 968 000 - 2 000 000 = 2 968 000 µs.
        assertEquals(216 * 23_000L - 2_000_000L, (long) audio.get(129));

        // Cutting again under an id that already has an output fails.
        assertEquals("video_trim_failed", calls.reject("ClipEditor", "cut", cut));
        String other = UUID.randomUUID().toString();
        // Each range fails under a fresh output id. The first spans 15 001 ms of the 20 s source;
        // the second is empty because start equals end.
        for (String range : new String[] { "\"start\":0,\"end\":15001", "\"start\":3000,\"end\":3000" }) {
            assertEquals("video_trim_failed", calls.reject("ClipEditor", "cut", "{\"source\":\"" + source + "\",\"id\":\"" + other + "\"," + range + "}"));
        }
        // A source id that was never picked cannot be cut.
        assertEquals("video_trim_failed", calls.reject("ClipEditor", "cut", cut.replace(source, other).replace(id, other)));
        String vorbis = pick(source("vorbis.clip", "audio/vorbis")).getString("id");
        // A source whose audio is Vorbis fails as a cut; the last muxer test shows ClipMuxer
        // throwing for that track.
        assertEquals("video_trim_failed", calls.reject("ClipEditor", "cut", cut.replace(source, vorbis).replace(id, other)));

        // discard deletes the output file that the cut reported.
        calls.resolve("ClipEditor", "discard", "{\"id\":\"" + id + "\"}");
        assertFalse(output.exists());
        // A discard queued behind a cut stops it before its completion is delivered.
        String third = UUID.randomUUID().toString();
        WebLayer.Call running = calls.send("ClipEditor", "cut", cut.replace(id, third));
        WebLayer.Call discard = calls.send("ClipEditor", "discard", "{\"id\":\"" + third + "\"}");
        // The release of an unknown id is sent after the cut and the discard, and the loop waits
        // until it settles before reading the two earlier calls.
        WebLayer.Call marker = calls.send("ClipEditor", "release", "{\"id\":\"x\"}");
        while (!marker.settled()) Thread.sleep(5);
        assertEquals("video_trim_cancelled", calls.await(running).data().getString("message"));
        assertTrue(calls.await(discard).resolved());
        // The cancelled cut leaves no file under its id in the output directory.
        assertFalse(new File(output.getParentFile(), third).exists());
    }

    @Test
    public void copiesOnlyWholeAacPacketsInsideTheRange() throws Exception {
        File source = source("source.clip", "audio/mp4a-latm");
        File output = new File(calls.web.activity.getCacheDir(), "out");
        // Starting inside packet 4 (92 ms) and ending inside packet 8 (184 ms to 207 ms).
        new ClipMuxer(Uri.fromFile(source), 100, 200).create(output.getPath()).close();
        // The packets are 23 ms apart. Packet 4 starts at 92 ms, before 100, and packet 8 ends at
        // 207 ms, after 200, so both are dropped. Packets 5, 6 and 7 (115, 138 and 161 ms) minus
        // 100 ms give 15, 38 and 61 ms.
        assertEquals(List.of(15_000L, 38_000L, 61_000L), times(output, "audio/mp4a-latm"));
        // 100 to 110 ms holds no whole packet, since packet 5 starts at 115 ms, so the output has
        // no lines at all, not even a track line.
        new ClipMuxer(Uri.fromFile(source), 100, 110).create(output.getPath()).close();
        assertEquals(0, Files.readAllLines(output.toPath()).size());
        // A source with no audio track also writes nothing.
        new ClipMuxer(Uri.fromFile(source("silent.clip", null)), 100, 200).create(output.getPath()).close();
        assertEquals(0, Files.readAllLines(output.toPath()).size());
        // A non-AAC audio track makes create throw instead of writing an empty file.
        assertThrows(MuxerException.class, () -> new ClipMuxer(Uri.fromFile(source("vorbis.clip", "audio/vorbis")), 0, 1000).create(output.getPath()));
    }

    @Test
    public void pruneDropsExportsAndKeepsFourRecentSources() throws Exception {
        File cache = new File(calls.web.activity.getCacheDir(), "prune");
        ClipFiles files = new ClipFiles(cache);
        // Files.write does not create parent directories, so writing straight into clip-exports
        // and clip-sources depends on them existing once ClipFiles is built.
        Files.write(new File(cache, "clip-exports/" + UUID.randomUUID()).toPath(), new byte[1]);
        long now = System.currentTimeMillis();
        List<File> sources = new ArrayList<>();
        for (int age = 0; age < 6; age++) {
            File source = new File(cache, "clip-sources/" + UUID.randomUUID());
            Files.write(source.toPath(), new byte[1]);
            // Source 1 is 8 days old. The others are 0, 2, 3, 4 and 5 seconds old.
            source.setLastModified(age == 1 ? now - 8L * 24 * 60 * 60 * 1000 : now - age * 1000L);
            sources.add(source);
        }
        files.prune();
        assertEquals(0, new File(cache, "clip-exports").list().length);
        // Source 1 goes for its age. Of the five recent sources, the oldest, source 5, goes to
        // keep four, which leaves 0, 2, 3 and 4.
        assertTrue(sources.get(0).exists() && sources.get(2).exists() && sources.get(3).exists() && sources.get(4).exists());
        assertFalse(sources.get(1).exists() || sources.get(5).exists());
    }
}

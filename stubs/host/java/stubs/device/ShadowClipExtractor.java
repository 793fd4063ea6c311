/*
 * Stand-in of the device's media extractor (see README.md). Robolectric's own shadow gives every
 * sample time 0 and ignores seekTo, so this shadow of MediaExtractor reads a source in the plain
 * text layout that the media3 stand-in's DefaultMuxer writes (its header describes the layout):
 * track lines with their MediaFormat keys, then sample lines with track, time, flags and bytes.
 * Samples of the selected tracks are given in file order. Registered in robolectric.properties.
 */
package stubs.device;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class ShadowClipExtractor {
    private static final class Sample {
        final int track;
        final long timeUs;
        final int flags;
        final byte[] bytes;

        Sample(int track, long timeUs, int flags, byte[] bytes) {
            this.track = track;
            this.timeUs = timeUs;
            this.flags = flags;
            this.bytes = bytes;
        }
    }

    private final List<MediaFormat> tracks = new ArrayList<>();
    private final List<Sample> samples = new ArrayList<>();
    private final Set<Integer> selected = new HashSet<>();
    /** Index into samples of the current sample, or samples.size() at the end of the stream. */
    private int position;

    @Implementation
    protected void __constructor__() {}

    @Implementation
    protected void setDataSource(String path) throws IOException {
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields[0].equals("track")) {
                MediaFormat format = new MediaFormat();
                format.setString(MediaFormat.KEY_MIME, fields[1]);
                for (int index = 2; index < fields.length; index++) {
                    String[] entry = fields[index].split("=", 2);
                    if (entry[0].equals(MediaFormat.KEY_DURATION)) format.setLong(entry[0], Long.parseLong(entry[1]));
                    else format.setInteger(entry[0], Integer.parseInt(entry[1]));
                }
                tracks.add(format);
            } else if (fields[0].equals("sample")) {
                int track = Integer.parseInt(fields[1]);
                if (track < 0 || track >= tracks.size()) throw new IOException("Sample of unknown track " + track);
                byte[] bytes = new byte[fields.length > 4 ? fields[4].length() / 2 : 0];
                for (int index = 0; index < bytes.length; index++) {
                    bytes[index] = (byte) Integer.parseInt(fields[4].substring(2 * index, 2 * index + 2), 16);
                }
                samples.add(new Sample(track, Long.parseLong(fields[2]), Integer.parseInt(fields[3]), bytes));
            } else if (!fields[0].isEmpty() && !fields[0].startsWith("#")) {
                throw new IOException("Not a clip source line: " + line);
            }
        }
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return new MediaFormat(tracks.get(index));
    }

    @Implementation
    protected void selectTrack(int index) {
        selected.add(index);
        position = next(0);
    }

    /** The first sample of a selected track at or after index. */
    private int next(int index) {
        while (index < samples.size() && !selected.contains(samples.get(index).track)) index++;
        return index;
    }

    // Only SEEK_TO_PREVIOUS_SYNC is asked for: the last key sample at or before the time, else the
    // first sample.
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        position = next(0);
        for (int index = position; index < samples.size(); index = next(index + 1)) {
            Sample sample = samples.get(index);
            if (sample.timeUs > timeUs) break;
            if ((sample.flags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) position = index;
        }
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return position < samples.size() ? samples.get(position).track : -1;
    }

    @Implementation
    protected long getSampleTime() {
        return position < samples.size() ? samples.get(position).timeUs : -1;
    }

    @Implementation
    protected int getSampleFlags() {
        return position < samples.size() ? samples.get(position).flags : -1;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (position >= samples.size()) return -1;
        byte[] bytes = samples.get(position).bytes;
        // As on a device, position and limit then frame the sample just read.
        buffer.position(offset);
        buffer.put(bytes);
        buffer.limit(offset + bytes.length).position(offset);
        return bytes.length;
    }

    @Implementation
    protected boolean advance() {
        if (position < samples.size()) position = next(position + 1);
        return position < samples.size();
    }

    @Implementation
    protected void release() {}
}

/*
 * Stand-in of media3's DefaultMuxer (see README.md). No MP4 is written: the muxer writes each
 * track's format and each sample to its output file in a plain text layout, the same one that the
 * MediaExtractor stand-in (stubs/host) reads, so a person can write a source by hand:
 *
 *   # a comment
 *   track <mime> [key=value ...]
 *   sample <track> <timeUs> <flags> <bytes as hex>
 *
 * Tracks are numbered from 0 in the order of their lines. The keys are MediaFormat's:
 * sample-rate, channel-count, width, height and durationUs. Flags are MediaCodec's buffer flags
 * (1 for a key frame). For example, one second of video and one AAC packet:
 *
 *   track video/avc width=640 height=480 durationUs=1000000
 *   track audio/mp4a-latm sample-rate=44100 channel-count=2
 *   sample 0 0 1 00000001
 *   sample 1 0 1 2110
 */
package androidx.media3.transformer;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.muxer.BufferInfo;
import androidx.media3.muxer.Muxer;
import androidx.media3.muxer.MuxerException;

import com.google.common.collect.ImmutableList;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.Locale;

public final class DefaultMuxer implements Muxer {
    private final Writer output;
    private final long videoDurationUs;
    private int tracks;

    private DefaultMuxer(String path, long videoDurationUs) throws MuxerException {
        this.videoDurationUs = videoDurationUs;
        try {
            output = new FileWriter(path);
        } catch (IOException error) {
            throw new MuxerException("Cannot open " + path, error);
        }
    }

    @Override
    public int addTrack(Format format) throws MuxerException {
        StringBuilder line = new StringBuilder("track ").append(format.sampleMimeType);
        key(line, "sample-rate", format.sampleRate);
        key(line, "channel-count", format.channelCount);
        key(line, "width", format.width);
        key(line, "height", format.height);
        if (MimeTypes.isVideo(format.sampleMimeType)) key(line, "durationUs", videoDurationUs);
        write(line.append('\n').toString());
        return tracks++;
    }

    private static void key(StringBuilder line, String key, long value) {
        if (value != Format.NO_VALUE) line.append(' ').append(key).append('=').append(value);
    }

    @Override
    public void writeSampleData(int trackId, ByteBuffer data, BufferInfo bufferInfo) throws MuxerException {
        if (trackId < 0 || trackId >= tracks) throw new MuxerException("Unknown track " + trackId, null);
        ByteBuffer sample = data.duplicate();
        StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "sample %d %d %d ",
            trackId, bufferInfo.presentationTimeUs, bufferInfo.flags));
        while (sample.hasRemaining()) line.append(String.format(Locale.ROOT, "%02x", sample.get() & 0xff));
        write(line.append('\n').toString());
    }

    private void write(String line) throws MuxerException {
        try {
            output.write(line);
        } catch (IOException error) {
            throw new MuxerException("Cannot write sample", error);
        }
    }

    @Override
    public void close() throws MuxerException {
        try {
            output.close();
        } catch (IOException error) {
            throw new MuxerException("Cannot close muxer", error);
        }
    }

    public static final class Factory implements Muxer.Factory {
        private long videoDurationUs = Format.NO_VALUE;

        public Factory setVideoDurationUs(long value) {
            videoDurationUs = value;
            return this;
        }

        @Override
        public Muxer create(String path) throws MuxerException {
            return new DefaultMuxer(path, videoDurationUs);
        }

        // The text layout takes any track, so the MIME types offered are the ones this app writes.
        @Override
        public ImmutableList<String> getSupportedSampleMimeTypes(int trackType) {
            return ImmutableList.of(MimeTypes.VIDEO_H264, MimeTypes.AUDIO_AAC);
        }
    }
}

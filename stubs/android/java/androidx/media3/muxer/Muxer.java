/*
 * Stand-in of media3's Muxer interface (see README.md).
 */
package androidx.media3.muxer;

import androidx.media3.common.Format;

import com.google.common.collect.ImmutableList;

import java.nio.ByteBuffer;

/**
 * Lacks media3's addMetadataEntry.
 */
public interface Muxer {
    int addTrack(Format format) throws MuxerException;

    void writeSampleData(int trackId, ByteBuffer data, BufferInfo bufferInfo) throws MuxerException;

    void close() throws MuxerException;

    interface Factory {
        Muxer create(String path) throws MuxerException;

        ImmutableList<String> getSupportedSampleMimeTypes(int trackType);
    }
}

/*
 * Wraps media3's DefaultMuxer so that each muxer it creates already holds the trimmed AAC audio of
 * the source file. Video goes through the transformer, which has audio removed. This factory adds
 * audio by copying compressed packets straight from a MediaExtractor. The packets are shifted so
 * that the clip start becomes time zero.
 */
package net.alriro.app;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.MediaFormatUtil;
import androidx.media3.muxer.BufferInfo;
import androidx.media3.muxer.Muxer;
import androidx.media3.muxer.MuxerException;
import androidx.media3.transformer.DefaultMuxer;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

final class ClipMuxer implements Muxer.Factory {
  private final String source;
  private final long startUs;
  private final long endUs;
  private final DefaultMuxer.Factory delegate;

  ClipMuxer(Uri sourceUri, long startMs, long endMs) {
    // Only the path is used, so the URI must be a file URI, such as the one ClipEditorPlugin
    // builds with Uri.fromFile.
    source = sourceUri.getPath();
    // Milliseconds become microseconds. For example, 1500 ms becomes 1,500,000 µs.
    startUs = startMs * 1000;
    endUs = endMs * 1000;
    delegate = new DefaultMuxer.Factory().setVideoDurationUs(endUs - startUs);
  }

  @Override public ImmutableList<String> getSupportedSampleMimeTypes(int trackType) {
    return delegate.getSupportedSampleMimeTypes(trackType);
  }

  // Copies the first audio track of the source unchanged into the new muxer.
  @Override public Muxer create(String outputPath) throws MuxerException {
    Muxer output = delegate.create(outputPath);
    MediaExtractor extractor = new MediaExtractor();
    try {
      extractor.setDataSource(source);
      // Only the first audio track is copied, and it must be AAC. A source with no audio yields a
      // muxer with video only.
      for (int index = 0; index < extractor.getTrackCount(); index++) {
        MediaFormat format = extractor.getTrackFormat(index);
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (MimeTypes.isAudio(mime)) {
          if (!MimeTypes.AUDIO_AAC.equals(mime)) throw new IOException("Unsupported clip audio");
          extractor.selectTrack(index);
          copyAudio(extractor, format, output);
          break;
        }
      }
    } catch (IOException | RuntimeException | MuxerException failure) {
      // The half-built muxer is closed before the failure is rethrown. Any error from closing is
      // attached as suppressed.
      try {
        output.close();
      } catch (Exception closeFailure) {
        failure.addSuppressed(closeFailure);
      }
      throw new MuxerException("Could not copy selected audio", failure);
    } finally {
      extractor.release();
    }
    return output;
  }

  private void copyAudio(MediaExtractor extractor, MediaFormat sourceFormat, Muxer output) throws IOException, MuxerException {
    // Seeking lands at or before the start, and the loop skips samples that begin before startUs.
    extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    // Encoder delay and padding are zeroed in the written format.
    Format format = MediaFormatUtil.createFormatFromMediaFormat(sourceFormat).buildUpon()
      .setEncoderDelay(0)
      .setEncoderPadding(0)
      .build();
    ByteBuffer data = ByteBuffer.allocateDirect(65536);
    int outputTrack = -1;
    while (extractor.getSampleTrackIndex() >= 0) {
      long presentation = extractor.getSampleTime();
      if (presentation >= endUs) break;
      if (presentation < startUs) {
        extractor.advance();
        continue;
      }
      ((Buffer) data).clear();
      int bytes = extractor.readSampleData(data, 0);
      if (bytes <= 0 || bytes > data.capacity()) throw new IOException("Invalid AAC packet");
      // Only packets that end within the clip are written.
      long next = extractor.advance()
        ? extractor.getSampleTime()
        : sourceFormat.containsKey(MediaFormat.KEY_DURATION) ? sourceFormat.getLong(MediaFormat.KEY_DURATION) : Long.MAX_VALUE;
      if (next <= presentation) throw new IOException("Invalid AAC packet timeline");
      // For example, with endUs 5,000,000, a packet at 4,990,000 whose successor starts at
      // 5,011,000 is dropped, and copying stops.
      if (next > endUs) break;
      // The track is added only when the first packet qualifies, so a range with no whole packets
      // gets no audio track.
      if (outputTrack < 0) outputTrack = output.addTrack(format);
      ((Buffer) data).position(0).limit(bytes);
      // Timestamps are shifted so the clip starts at zero. Every AAC packet is flagged as a key
      // frame.
      output.writeSampleData(
        outputTrack,
        data,
        new BufferInfo(presentation - startUs, bytes, MediaCodec.BUFFER_FLAG_KEY_FRAME));
    }
  }
}

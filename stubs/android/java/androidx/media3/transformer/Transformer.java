/*
 * Stand-in of media3's Transformer (see README.md), a video engine that no reachable registry
 * serves. start returns at once, as media3's does; a worker thread then creates the muxer through
 * the given factory, copies the source's video samples inside the clipping range through a
 * MediaExtractor, shifted to start at zero, and closes the muxer. Nothing is re-encoded, so the
 * samples keep their source format. onCompleted, or onError for any failure, is posted to the
 * looper of the thread that built the Transformer; cancel waits for the worker to stop, and
 * nothing is reported after it.
 */
package androidx.media3.transformer;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.MediaFormatUtil;
import androidx.media3.muxer.BufferInfo;
import androidx.media3.muxer.Muxer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class Transformer {
    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {}

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {}
    }

    private final Muxer.Factory muxerFactory;
    private final List<Listener> listeners;
    private final Handler handler;
    private volatile boolean cancelled;
    private Thread worker;

    private Transformer(Builder builder) {
        muxerFactory = builder.muxerFactory;
        listeners = new ArrayList<>(builder.listeners);
        handler = new Handler(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
    }

    public static final class Builder {
        private Muxer.Factory muxerFactory = new DefaultMuxer.Factory();
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {}

        // The stand-in copies samples without encoding, so the requested video format is not used.
        public Builder setVideoMimeType(String mimeType) { return this; }
        public Builder setMuxerFactory(Muxer.Factory factory) { muxerFactory = factory; return this; }
        public Builder experimentalSetMp4EditListTrimEnabled(boolean enabled) { return this; }
        public Builder addListener(Listener listener) { listeners.add(listener); return this; }

        public Transformer build() {
            return new Transformer(this);
        }
    }

    public void start(EditedMediaItem item, String path) {
        worker = new Thread(() -> {
            Exception failure = null;
            try {
                export(item.mediaItem, path);
            } catch (Exception error) {
                failure = error;
            }
            Exception reported = failure;
            handler.post(() -> {
                if (cancelled) return;
                for (Listener listener : listeners) {
                    if (reported == null) listener.onCompleted(new Composition(), new ExportResult());
                    else listener.onError(new Composition(), new ExportResult(), new ExportException("Export failed", reported));
                }
            });
        }, "Transformer");
        worker.start();
    }

    private void export(MediaItem item, String path) throws Exception {
        long startUs = item.clippingConfiguration.startPositionMs * 1000;
        long endUs = item.clippingConfiguration.endPositionMs == Long.MIN_VALUE
            ? Long.MAX_VALUE : item.clippingConfiguration.endPositionMs * 1000;
        Muxer muxer = muxerFactory.create(path);
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(item.localConfiguration.uri.getPath());
            int videoTrack = -1;
            for (int index = 0; index < extractor.getTrackCount() && videoTrack < 0; index++) {
                if (MimeTypes.isVideo(extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME))) videoTrack = index;
            }
            if (videoTrack < 0) throw new IllegalArgumentException("No video track");
            extractor.selectTrack(videoTrack);
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            int outputTrack = muxer.addTrack(MediaFormatUtil.createFormatFromMediaFormat(extractor.getTrackFormat(videoTrack)));
            ByteBuffer data = ByteBuffer.allocate(1 << 20);
            for (long time; !cancelled && extractor.getSampleTrackIndex() >= 0 && (time = extractor.getSampleTime()) < endUs; extractor.advance()) {
                if (time < startUs) continue;
                data.clear();
                int size = extractor.readSampleData(data, 0);
                data.position(0).limit(size);
                muxer.writeSampleData(outputTrack, data, new BufferInfo(time - startUs, size, extractor.getSampleFlags()));
            }
        } finally {
            extractor.release();
            muxer.close();
        }
    }

    /** Stops the export and, as media3's does, returns once nothing more is written. */
    public void cancel() {
        cancelled = true;
        try {
            if (worker != null) worker.join();
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }
}

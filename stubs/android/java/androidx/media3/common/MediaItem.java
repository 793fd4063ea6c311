/*
 * Stand-in of media3's MediaItem (see README.md): a source URI with an optional clipping range.
 */
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public final LocalConfiguration localConfiguration;
    public final ClippingConfiguration clippingConfiguration;

    private MediaItem(Uri uri, ClippingConfiguration clipping) {
        // A LocalConfiguration is made even when no URI was set; media3 leaves localConfiguration
        // null then.
        localConfiguration = new LocalConfiguration(uri);
        clippingConfiguration = clipping;
    }

    public static final class LocalConfiguration {
        public final Uri uri;

        LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }

    public static final class Builder {
        private Uri uri;
        private ClippingConfiguration clipping = new ClippingConfiguration.Builder().build();

        public Builder setUri(Uri value) { uri = value; return this; }
        public Builder setClippingConfiguration(ClippingConfiguration value) { clipping = value; return this; }

        public MediaItem build() {
            return new MediaItem(uri, clipping);
        }
    }

    /** Milliseconds; an end of Long.MIN_VALUE means the end of the source, as in media3. */
    public static final class ClippingConfiguration {
        public final long startPositionMs;
        public final long endPositionMs;

        private ClippingConfiguration(long start, long end) {
            startPositionMs = start;
            endPositionMs = end;
        }

        public static final class Builder {
            private long start;
            private long end = Long.MIN_VALUE;

            /**
             * No check here; media3's rejects a negative start.
             */
            public Builder setStartPositionMs(long value) { start = value; return this; }
            public Builder setEndPositionMs(long value) { end = value; return this; }

            public ClippingConfiguration build() {
                return new ClippingConfiguration(start, end);
            }
        }
    }
}

/*
 * Stand-in of media3's Format (see README.md): a track's MIME type and the keys that the stand-in
 * muxer writes. NO_VALUE marks a key that is not set.
 */
package androidx.media3.common;

public final class Format {
    public static final int NO_VALUE = -1;

    public final String sampleMimeType;
    public final int sampleRate;
    public final int channelCount;
    public final int width;
    public final int height;
    public final int encoderDelay;
    public final int encoderPadding;

    private Format(Builder builder) {
        sampleMimeType = builder.sampleMimeType;
        sampleRate = builder.sampleRate;
        channelCount = builder.channelCount;
        width = builder.width;
        height = builder.height;
        encoderDelay = builder.encoderDelay;
        encoderPadding = builder.encoderPadding;
    }

    /**
     * Carries over only the seven fields this stub keeps; media3's buildUpon copies every field of
     * Format, such as id, bitrate and frame rate.
     */
    public Builder buildUpon() {
        return new Builder()
            .setSampleMimeType(sampleMimeType)
            .setSampleRate(sampleRate)
            .setChannelCount(channelCount)
            .setWidth(width)
            .setHeight(height)
            .setEncoderDelay(encoderDelay)
            .setEncoderPadding(encoderPadding);
    }

    public static final class Builder {
        private String sampleMimeType;
        private int sampleRate = NO_VALUE;
        private int channelCount = NO_VALUE;
        private int width = NO_VALUE;
        private int height = NO_VALUE;
        private int encoderDelay;
        private int encoderPadding;

        public Builder setSampleMimeType(String value) { sampleMimeType = value; return this; }
        public Builder setSampleRate(int value) { sampleRate = value; return this; }
        public Builder setChannelCount(int value) { channelCount = value; return this; }
        public Builder setWidth(int value) { width = value; return this; }
        public Builder setHeight(int value) { height = value; return this; }
        public Builder setEncoderDelay(int value) { encoderDelay = value; return this; }
        public Builder setEncoderPadding(int value) { encoderPadding = value; return this; }

        public Format build() {
            return new Format(this);
        }
    }
}

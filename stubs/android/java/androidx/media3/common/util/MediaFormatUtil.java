/*
 * Stand-in of media3's MediaFormat conversion (see README.md): copies the keys that Format keeps.
 */
package androidx.media3.common.util;

import android.media.MediaFormat;

import androidx.media3.common.Format;

public final class MediaFormatUtil {
    private MediaFormatUtil() {}

    /**
     * Copies only MIME, rate, channels and size; media3's also copies codec initialization data.
     */
    public static Format createFormatFromMediaFormat(MediaFormat mediaFormat) {
        return new Format.Builder()
            .setSampleMimeType(mediaFormat.getString(MediaFormat.KEY_MIME))
            .setSampleRate(integer(mediaFormat, MediaFormat.KEY_SAMPLE_RATE))
            .setChannelCount(integer(mediaFormat, MediaFormat.KEY_CHANNEL_COUNT))
            .setWidth(integer(mediaFormat, MediaFormat.KEY_WIDTH))
            .setHeight(integer(mediaFormat, MediaFormat.KEY_HEIGHT))
            .build();
    }

    private static int integer(MediaFormat mediaFormat, String key) {
        return mediaFormat.containsKey(key) ? mediaFormat.getInteger(key) : Format.NO_VALUE;
    }
}

/*
 * Stand-in of media3's muxer failure (see README.md): a checked exception outside the IOException
 * and RuntimeException trees, as media3's is.
 */
package androidx.media3.muxer;

public final class MuxerException extends Exception {
    public MuxerException(String message, Throwable cause) {
        super(message, cause);
    }
}

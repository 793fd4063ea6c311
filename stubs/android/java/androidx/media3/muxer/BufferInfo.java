/*
 * Stand-in of media3's sample description for a muxer (see README.md).
 */
package androidx.media3.muxer;

public final class BufferInfo {
    public final long presentationTimeUs;
    public final int size;
    public final int flags;

    public BufferInfo(long presentationTimeUs, int size, int flags) {
        this.presentationTimeUs = presentationTimeUs;
        this.size = size;
        this.flags = flags;
    }
}

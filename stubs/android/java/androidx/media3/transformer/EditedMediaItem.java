/*
 * Stand-in of media3's EditedMediaItem (see README.md): the source and whether its audio is
 * removed.
 */
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

public final class EditedMediaItem {
    public final MediaItem mediaItem;
    public final boolean removeAudio;

    private EditedMediaItem(MediaItem mediaItem, boolean removeAudio) {
        this.mediaItem = mediaItem;
        this.removeAudio = removeAudio;
    }

    /**
     * Only audio removal can be set; media3's builder also sets removeVideo and effects.
     */
    public static final class Builder {
        private final MediaItem mediaItem;
        private boolean removeAudio;

        public Builder(MediaItem mediaItem) {
            this.mediaItem = mediaItem;
        }

        public Builder setRemoveAudio(boolean value) {
            removeAudio = value;
            return this;
        }

        public EditedMediaItem build() {
            return new EditedMediaItem(mediaItem, removeAudio);
        }
    }
}

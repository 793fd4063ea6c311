/*
 * Builds and starts a media3 export that clips a source to a millisecond range and writes H.264
 * video to a destination file. The listener reports completion or failure, and the returned
 * Transformer allows cancelling.
 */
package net.alriro.app;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Transformer;

import java.io.File;

final class ClipTransformer {
  // Video is re-encoded here; audio is removed and copied separately by ClipMuxer.
  static Transformer start(Context context, Uri source, long startMs, long endMs, File destination, Transformer.Listener listener) {
    MediaItem item = new MediaItem.Builder()
      .setUri(source)
      .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
        .setStartPositionMs(startMs)
        .setEndPositionMs(endMs)
        .build())
      .build();
    Transformer transformer = new Transformer.Builder(context)
      .setVideoMimeType(MimeTypes.VIDEO_H264)
      .setMuxerFactory(new ClipMuxer(source, startMs, endMs))
      .experimentalSetMp4EditListTrimEnabled(false)
      .addListener(listener)
      .build();
    // The export runs asynchronously. This method returns at once, and the listener reports the
    // result later.
    transformer.start(new EditedMediaItem.Builder(item).setRemoveAudio(true).build(), destination.toString());
    return transformer;
  }
}

// Stand-in for the video player plug-in's asset (the plug-in is not served): a file or URI to play,
// with media3's media item and media source factory for it.
package io.flutter.plugins.videoplayer;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

public class VideoAsset {
    private final String uri;

    public VideoAsset(String uri) {
        this.uri = uri;
    }

    public MediaItem getMediaItem() {
        return MediaItem.fromUri(uri);
    }

    /**
     * A default factory here; the plug-in's remote assets add HTTP headers.
     */
    public MediaSource.Factory getMediaSourceFactory(Context context) {
        return new DefaultMediaSourceFactory(context);
    }
}

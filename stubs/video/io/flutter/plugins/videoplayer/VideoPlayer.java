// Stand-in for the video player plug-in's player base (the plug-in is not served): it builds the
// ExoPlayer from its provider, listens to it, prepares the media item, and releases it on dispose.
package io.flutter.plugins.videoplayer;

import android.os.Handler;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import io.flutter.view.TextureRegistry;

public abstract class VideoPlayer {
    /** Supplies the ExoPlayer. */
    public interface ExoPlayerProvider {
        ExoPlayer get();
    }

    public final VideoPlayerCallbacks videoPlayerEvents;
    public final TextureRegistry.SurfaceProducer surfaceProducer;
    public final ExoPlayer exoPlayer;

    /**
     * The options are never read here, whereas the plug-in's player applies them to the
     * ExoPlayer's audio attributes.
     */
    public VideoPlayer(VideoPlayerCallbacks callbacks, MediaItem mediaItem, VideoPlayerOptions options,
               TextureRegistry.SurfaceProducer surfaceProducer, ExoPlayerProvider playerProvider) {
        this.videoPlayerEvents = callbacks;
        this.surfaceProducer = surfaceProducer;
        this.exoPlayer = playerProvider.get();
        exoPlayer.addListener(createExoPlayerEventListener(exoPlayer, surfaceProducer));
        exoPlayer.setMediaItem(mediaItem);
        // Prepared from the player's looper once the subclass has attached its surface, so the
        // renderer never becomes ready on no surface or a placeholder before the first frame.
        new Handler(exoPlayer.getApplicationLooper()).post(exoPlayer::prepare);
    }

    /** Makes the listener that reports the player's events. */
    public abstract ExoPlayerEventListener createExoPlayerEventListener(ExoPlayer exoPlayer, TextureRegistry.SurfaceProducer surfaceProducer);

    /** Disposes of the player. */
    public void dispose() {
        exoPlayer.release();
    }
}

package app.video;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import android.content.Context;
import android.view.Surface;

import io.flutter.view.TextureRegistry;

import io.flutter.plugins.videoplayer.ExoPlayerEventListener;
import io.flutter.plugins.videoplayer.VideoAsset;
import io.flutter.plugins.videoplayer.VideoPlayer;
import io.flutter.plugins.videoplayer.VideoPlayerCallbacks;
import io.flutter.plugins.videoplayer.VideoPlayerOptions;

/**
 * Video player that renders into the surface of a {@link TextureRegistry.SurfaceProducer}.
 */
public final class TextureVideoPlayer extends VideoPlayer implements
        TextureRegistry.SurfaceProducer.Callback {
    public boolean surfaceMissing = true;

    public TextureVideoPlayer(final VideoPlayerCallbacks events, final TextureRegistry.SurfaceProducer surfaceProducer, final MediaItem mediaItem, final VideoPlayerOptions options, final VideoPlayer.ExoPlayerProvider exoPlayerProvider) {
        super(events, mediaItem, options, surfaceProducer, exoPlayerProvider);
        surfaceProducer.setCallback(this);
        Surface renderSurface = surfaceProducer.getSurface();
        exoPlayer.setVideoSurface(renderSurface);

        // A null surface at construction leaves surfaceMissing true, so onSurfaceAvailable()
        // attaches the producer's surface when it runs.
        surfaceMissing = renderSurface == null;
    }

    /**
     * Create a [TextureVideoPlayer] instance.
     *
     * @param context         application context.
     * @param events          event callbacks.
     * @param surfaceProducer produces a texture to render to.
     * @param asset           asset to play.
     * @param options         options for playback.
     */
    public static TextureVideoPlayer create(final Context context,
                                            final VideoPlayerCallbacks events,
                                            final TextureRegistry.SurfaceProducer
                                                    surfaceProducer, final VideoAsset asset, final VideoPlayerOptions options) {
        return new TextureVideoPlayer(
                events,
                surfaceProducer,
                asset.getMediaItem(),
                options,
                () -> {
                    ExoPlayer.Builder exoPlayerBuilder =
                            new ExoPlayer.Builder(context);
                    Long backBufferDurationMs = options.backBufferDurationMs;
                    // Null and 0 both keep the builder's default load control. A negative value
                    // throws when this provider runs, not when create returns.
                    if (backBufferDurationMs != null) {
                        if (backBufferDurationMs < 0) {
                            throw new IllegalArgumentException("backBufferDurationMs must be at least 0");
                        } else if (options.backBufferDurationMs > 0) {
                            // Clamped to the int range, e.g. 3000000000 ms becomes 2147483647.
                            int backBufferMs = (int) Math.min(options.backBufferDurationMs, Integer.MAX_VALUE);
                            DefaultLoadControl loadControl =
                                    new DefaultLoadControl.Builder().setBackBuffer(backBufferMs, true).build();
                            exoPlayerBuilder.setLoadControl(loadControl);
                        }
                    }

                    DefaultTrackSelector trackSelector =
                            new DefaultTrackSelector(context);

                    return exoPlayerBuilder
                            .setTrackSelector(trackSelector)
                            .setMediaSourceFactory(asset.getMediaSourceFactory(context))
                            .build();
                });
    }

    @Override
    public void onSurfaceCleanup() {
        // The player's surface is cleared and flagged, so the next onSurfaceAvailable() call
        // reattaches the producer's surface.
        exoPlayer.setVideoSurface(null);
        surfaceMissing = true;
    }

    @Override
    public void onSurfaceAvailable() {
        // Reattach the producer's surface once it is available again.
        if (surfaceMissing) {
            exoPlayer.setVideoSurface(surfaceProducer.getSurface());
            surfaceMissing = false;
        }
    }

    @Override
    public ExoPlayerEventListener createExoPlayerEventListener(final ExoPlayer exoPlayer, final TextureRegistry.SurfaceProducer surfaceProducer) {
        if (surfaceProducer == null) {
            throw new IllegalArgumentException("surfaceProducer cannot be null to create an ExoPlayerEventListener for TextureVideoPlayer.");
        }
        // The listener applies rotation itself only when the producer does not handle crop and
        // rotation.
        boolean handlesCropAndRotation =
                surfaceProducer.handlesCropAndRotation();

        return new TextureEventListener(exoPlayer, videoPlayerEvents, handlesCropAndRotation);
    }

    @Override
    public void dispose() {
        super.dispose();
        // surfaceProducer is released only after the superclass teardown has run.
        surfaceProducer.release();
    }
}

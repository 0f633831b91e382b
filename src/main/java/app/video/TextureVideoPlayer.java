package app.video;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import android.content.Context;
import android.view.Surface;

import io.flutter.view.TextureRegistry;

import m6.K_2;
import m6.O_2;
import m6.P_2;
import m6.i0_2;

/**
 * Video player that renders into the surface of a {@link TextureRegistry.SurfaceProducer}.
 */
public final class TextureVideoPlayer extends O_2 implements
        TextureRegistry.SurfaceProducer.Callback {
    public boolean surfaceMissing = true;

    public TextureVideoPlayer(final P_2 events, final TextureRegistry.SurfaceProducer surfaceProducer, final MediaItem mediaItem, final i0_2 options, final O_2.b_2 exoPlayerProvider) {
        super(events, mediaItem, options, surfaceProducer, exoPlayerProvider);
        surfaceProducer.setCallback(this);
        Surface renderSurface = surfaceProducer.getSurface();
        f.setVideoSurface(renderSurface);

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
                                            final P_2 events,
                                            final TextureRegistry.SurfaceProducer
                                                    surfaceProducer, final K_2 asset, final i0_2 options) {
        return new TextureVideoPlayer(
                events,
                surfaceProducer,
                asset.d(),
                options,
                () -> {
                    ExoPlayer.Builder exoPlayerBuilder =
                            new ExoPlayer.Builder(context);
                    Long backBufferDurationMs = options.b;
                    // Null and 0 both keep the builder's default load control. A negative value
                    // throws when this provider runs, not when create returns.
                    if (backBufferDurationMs != null) {
                        if (backBufferDurationMs < 0) {
                            throw new IllegalArgumentException("backBufferDurationMs must be at least 0");
                        } else if (options.b > 0) {
                            // Clamped to the int range, e.g. 3000000000 ms becomes 2147483647.
                            int backBufferMs = (int) Math.min(options.b, Integer.MAX_VALUE);
                            DefaultLoadControl loadControl =
                                    new DefaultLoadControl.Builder().setBackBuffer(backBufferMs, true).build();
                            exoPlayerBuilder.setLoadControl(loadControl);
                        }
                    }

                    DefaultTrackSelector mediaSourceFactory =
                            new DefaultTrackSelector(context);

                    return exoPlayerBuilder
                            .setTrackSelector(mediaSourceFactory)
                            .setMediaSourceFactory(asset.e(context))
                            .build();
                });
    }

    @Override
    public void onSurfaceCleanup() {
        // The surface given to f is cleared and flagged, so the next onSurfaceAvailable() call
        // reattaches the producer's surface.
        f.setVideoSurface(null);
        surfaceMissing = true;
    }

    @Override
    public void onSurfaceAvailable() {
        // Reattach the producer's surface once it is available again.
        if (surfaceMissing) {
            f.setVideoSurface(c.getSurface());
            surfaceMissing = false;
        }
    }

    @Override
    public m6.n_2 q(final ExoPlayer exoPlayer, final TextureRegistry.SurfaceProducer surfaceProducer) {
        if (surfaceProducer == null) {
            throw new IllegalArgumentException("surfaceProducer cannot be null to create an ExoPlayerEventListener for TextureVideoPlayer.");
        }
        // The listener applies rotation itself only when the producer does not handle crop and
        // rotation.
        boolean handlesCropAndRotation =
                surfaceProducer.handlesCropAndRotation();

        return new TextureEventListener(exoPlayer, b, handlesCropAndRotation);
    }

    @Override
    public void r() {
        super.r();
        // c is released only after the superclass teardown has run.
        c.release();
    }
}

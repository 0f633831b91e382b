// Stand-in for the video player plug-in's player base (the plug-in is not served): it builds the
// ExoPlayer from its provider, listens to it, prepares the media item, and releases it on dispose.
package m6;

import android.os.Handler;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import io.flutter.view.TextureRegistry;

public abstract class O_2 {
    /** Supplies the ExoPlayer. */
    public interface b_2 {
        ExoPlayer a();
    }

    public final P_2 b;
    public final TextureRegistry.SurfaceProducer c;
    public final ExoPlayer f;

    public O_2(P_2 callbacks, MediaItem mediaItem, i0_2 options,
               TextureRegistry.SurfaceProducer surfaceProducer, b_2 playerProvider) {
        this.b = callbacks;
        this.c = surfaceProducer;
        this.f = playerProvider.a();
        f.addListener(q(f, surfaceProducer));
        f.setMediaItem(mediaItem);
        // Prepared from the player's looper once the subclass has attached its surface, so the
        // renderer never becomes ready on no surface or a placeholder before the first frame.
        new Handler(f.getApplicationLooper()).post(f::prepare);
    }

    /** Makes the listener that reports the player's events. */
    public abstract n_2 q(ExoPlayer exoPlayer, TextureRegistry.SurfaceProducer surfaceProducer);

    /** Disposes of the player. */
    public void r() {
        f.release();
    }
}

// Stand-in for the video player plug-in's player event listener (the plug-in is not served): it
// calls d0() once, when the player first becomes ready.
package m6;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

public abstract class n_2 implements Player.Listener {
    /** Video rotation, in degrees. */
    public enum a_2 {
        ROTATE_0(0), ROTATE_90(90), ROTATE_180(180), ROTATE_270(270);

        private final int degrees;

        a_2(int degrees) {
            this.degrees = degrees;
        }

        public static a_2 h(int degrees) {
            for (a_2 rotation : values()) {
                if (rotation.degrees == degrees) {
                    return rotation;
                }
            }
            throw new IllegalArgumentException("Invalid rotation degrees specified: " + degrees);
        }

        public int i() {
            return degrees;
        }
    }

    protected final ExoPlayer e;
    protected final P_2 f;
    private boolean initialized;

    public n_2(ExoPlayer player, P_2 callbacks) {
        this.e = player;
        this.f = callbacks;
    }

    /** Sends the initialized event. */
    public abstract void d0();

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_READY && !initialized) {
            initialized = true;
            d0();
        }
    }
}

// Stand-in for the video player plug-in's player event listener (the plug-in is not served): it
// calls sendInitialized() once, when the player first becomes ready.
package io.flutter.plugins.videoplayer;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

public abstract class ExoPlayerEventListener implements Player.Listener {
    /** Video rotation, in degrees. */
    public enum RotationDegrees {
        ROTATE_0(0), ROTATE_90(90), ROTATE_180(180), ROTATE_270(270);

        private final int degrees;

        RotationDegrees(int degrees) {
            this.degrees = degrees;
        }

        public static RotationDegrees fromDegrees(int degrees) {
            for (RotationDegrees rotation : values()) {
                if (rotation.degrees == degrees) {
                    return rotation;
                }
            }
            throw new IllegalArgumentException("Invalid rotation degrees specified: " + degrees);
        }

        public int getDegrees() {
            return degrees;
        }
    }

    protected final ExoPlayer exoPlayer;
    protected final VideoPlayerCallbacks events;
    private boolean initialized;

    public ExoPlayerEventListener(ExoPlayer player, VideoPlayerCallbacks callbacks) {
        this.exoPlayer = player;
        this.events = callbacks;
    }

    /** Sends the initialized event. */
    public abstract void sendInitialized();

    /**
     * Only the first ready state is acted on; the plug-in's listener also reports buffering,
     * completion, playing state and errors.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_READY && !initialized) {
            initialized = true;
            sendInitialized();
        }
    }
}

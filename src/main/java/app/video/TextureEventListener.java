/*
 * Reports a video's display size, duration and rotation to the player callbacks when
 * initialization is signalled. sendInitialized widens the decoded frame width by the pixel aspect
 * ratio and adds the format's rotation only when the surface producer does not rotate frames
 * itself.
 */
package app.video;

import java.util.Objects;

import androidx.media3.common.Format;
import androidx.media3.common.VideoSize;

import io.flutter.plugins.videoplayer.ExoPlayerEventListener;
import io.flutter.plugins.videoplayer.VideoPlayerCallbacks;

import androidx.media3.exoplayer.ExoPlayer;

/**
 * Extends ExoPlayerEventListener including dimensions discovery considering rotation.
 */
public final class TextureEventListener extends ExoPlayerEventListener {
    /**
     * When true, rotation is always reported as 0 because the producer already applies it.
     */
    public final boolean producerHandlesRotation;

    public TextureEventListener(
            final ExoPlayer exoPlayer,
            final VideoPlayerCallbacks events,
            final boolean producerHandlesRotation) {
        super(exoPlayer, events);

        this.producerHandlesRotation = producerHandlesRotation;
    }

    @Override
    public void sendInitialized() {
        VideoSize videoSize = exoPlayer.getVideoSize();

        RotationDegrees rotation = RotationDegrees.ROTATE_0;
        int responseWidth = videoSize.width;
        int responseHeight = videoSize.height;

        // A zero width or height skips every adjustment, so the callback gets the raw zeros and
        // rotation 0.
        if (responseWidth != 0 && responseHeight != 0) {
            float pixelWidthHeightRatio = videoSize.pixelWidthHeightRatio;

            if (pixelWidthHeightRatio > 0.0f && pixelWidthHeightRatio != 1.0f) {
                // Example: width 720 with ratio 1.5 becomes round(1080.0) = 1080; the max keeps a
                // tiny result such as round(0.3) = 0 at 1.
                responseWidth = Math.max(1, Math.round(responseWidth * pixelWidthHeightRatio));
            }

            if (!producerHandlesRotation) {
                int rotationDegrees = getRotationDegrees(exoPlayer);

                try {
                    rotation = RotationDegrees.fromDegrees(rotationDegrees);
                } catch (IllegalArgumentException e) {
                    // Any angle that fromDegrees rejects is reported as 0 rather than failing
                    // initialization.
                    rotation = RotationDegrees.ROTATE_0;
                }
            }
        }

        events.onInitialized(
                responseWidth,
                responseHeight,
                exoPlayer.getDuration(),
                rotation.getDegrees()
        );
    }

    public final int getRotationDegrees(final ExoPlayer exoPlayer) {
        Format format = exoPlayer.getVideoFormat();

        // Throws NullPointerException when the player has no video format yet.
        Objects.requireNonNull(format);

        return format.rotationDegrees;
    }
}

// Stand-in for the video player plug-in's callbacks (the plug-in is not served): what the player
// reports to whoever shows the video.
package io.flutter.plugins.videoplayer;

/**
 * Holds only the initialized callback; the plug-in's interface also reports buffering, completion
 * and errors.
 */
public interface VideoPlayerCallbacks {
    /** The video is ready: its size, duration in ms and rotation in degrees. */
    void onInitialized(int width, int height, long duration, int rotationDegrees);
}

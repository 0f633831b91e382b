// Stand-in for the video player plug-in's options (the plug-in is not served).
package io.flutter.plugins.videoplayer;

public class VideoPlayerOptions {
    /** Back buffer in ms; null keeps the player's default. */
    public Long backBufferDurationMs;
}

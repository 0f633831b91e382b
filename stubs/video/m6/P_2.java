// Stand-in for the video player plug-in's callbacks (the plug-in is not served): what the player
// reports to whoever shows the video.
package m6;

public interface P_2 {
    /** The video is ready: its size, duration in ms and rotation in degrees. */
    void c(int width, int height, long duration, int rotationDegrees);
}

// Stand-in for the video player plug-in's options (the plug-in is not served).
package m6;

public class i0_2 {
    /** Back buffer in ms; null keeps the player's default. */
    public Long b;
}

// Stand-in for Flutter's TextureRegistry (Flutter's engine is not served): a SurfaceProducer hands
// out the Surface that a texture is drawn into, and tells its Callback when that surface comes and goes.
package io.flutter.view;

import android.view.Surface;

public interface TextureRegistry {
    /**
     * Flutter's SurfaceProducer also sets and reports its size; this one has no such methods.
     */
    interface SurfaceProducer {
        Surface getSurface();

        void setCallback(Callback callback);

        boolean handlesCropAndRotation();

        void release();

        interface Callback {
            default void onSurfaceAvailable() {
            }

            default void onSurfaceCleanup() {
            }
        }
    }
}

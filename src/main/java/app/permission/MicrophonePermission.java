package app.permission;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.PluginRegistry;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Class to handle microphone permission on demand.
 */
public final class MicrophonePermission implements PluginRegistry.RequestPermissionsResultListener {
    public static final Companion Companion = new Companion(null);
    public Activity activity;
    public PermissionResultCallback pendingCallback;

    /**
     * Requests the microphone permission if not already granted.
     *
     * @param askPerm  If true, requests the permission if not already granted.
     * @param callback Callback to return the result of the permission request.
     */
    public final void requestPermission(final boolean askPerm,
                                        final PermissionResultCallback callback) {
        // An activity must be set before any request is made; without one, the callback gets false
        // at once and nothing is asked.
        Intrinsics.checkNotNullParameter(callback, "resultCallback");
        // If activity is null, we cannot request the permission
        if (activity == null) {
            callback.onResult(false);
            return;
        }

        boolean isGranted = hasPermission(activity);

        // The user is asked only when askPerm is set. Otherwise, or when already granted, the
        // callback is answered at once, so askPerm false with no grant yields false.
        if (!isGranted && askPerm) {
            // Store callback to return the result later
            pendingCallback = callback;

            Intrinsics.checkNotNull(activity);
            Activity activityNotNull = activity;
            // The request code 1001 must match the one checked in onRequestPermissionsResult, or
            // the stored callback is never answered.
            String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};

            // Request permission
            ActivityCompat.requestPermissions(
                    activityNotNull,
                    permissions,
                    1001);
        } else {
            // Return the current state if no permission request is made
            callback.onResult(isGranted);
        }
    }

    /**
     * Returns true if the microphone permission is granted.
     *
     * @param activity Activity to check the permission.
     * @return True if the permission is granted, false otherwise.
     */
    public final boolean hasPermission(final Activity activity) {
        return ContextCompat.checkSelfPermission(activity,
                Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Sets the current activity.
     *
     * @param activity Activity to set.
     */
    public final void setActivity(final Activity activity) {
        this.activity = activity;
    }

    /**
     * Callback for permission result.
     *
     * @param requestCode  The request code passed in requestPermission.
     * @param permissions  The requested permissions.
     * @param grantResults Results for the permissions.
     * @return True if the result was handled here, false otherwise.
     */
    @Override
    public boolean onRequestPermissionsResult(final int requestCode,
                                              final String[] permissions,
                                              final int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        // Other request codes, or a result with no stored callback, return false so the result can
        // be handled elsewhere.
        if (requestCode == 1001) {
            PermissionResultCallback callback = pendingCallback;

            if (callback != null) {
                boolean isGranted = false;

                // Only the first grant result counts, as a single permission is requested. An
                // empty array yields false.
                if (grantResults.length != 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isGranted = true;
                }

                Intrinsics.checkNotNull(callback);
                callback.onResult(isGranted);

                // Cleared after answering, so a later result with code 1001 returns false instead
                // of calling it twice.
                pendingCallback = null;

                return true;
            }
        }

        return false;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }
}

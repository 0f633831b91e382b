/*
 * Single-method callback that reports whether a permission request ended granted.
 */
package app.permission;

/**
 * Receives the answer to a permission request.
 */
public interface PermissionResultCallback {
    void onResult(boolean isGranted);
}

// Stand-in for Flutter's PluginRegistry (Flutter's engine is not served): the permission result listener.
package io.flutter.plugin.common;

public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}

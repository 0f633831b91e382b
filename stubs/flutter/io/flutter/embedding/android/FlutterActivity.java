// Stand-in for Flutter's FlutterActivity (Flutter's engine is not served): an Activity that makes a
// FlutterEngine when it is created and hands it to configureFlutterEngine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /**
     * Empty in this stub; Flutter's FlutterActivity registers the generated plugins here.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine, for whoever plays the Dart side. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}

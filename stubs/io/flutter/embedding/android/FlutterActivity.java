/*
 * Stand-in for the Flutter embedding's FlutterActivity (the Flutter engine is not served here): an
 * Activity that makes a FlutterEngine in onCreate and hands it to configureFlutterEngine before the
 * subclass's own onCreate goes on, so that its channels exist when the launch intent is handled; as
 * Flutter does, it starts running Dart in onStart.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onStart() {
        super.onStart();
        flutterEngine.getDartExecutor().executeDartEntrypoint();
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    public boolean shouldHandleDeeplinking() {
        return false;
    }
}

/*
 * Stand-in for the Flutter engine: it runs no Dart; its DartExecutor holds the messenger over which
 * the Dart side's calls arrive.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {}

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}

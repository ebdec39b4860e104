/*
 * Stand-in for the Flutter engine's DartExecutor: it holds the engine's messenger and marks when Dart
 * starts to run.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    public void executeDartEntrypoint() {
        binaryMessenger.runDart();
    }
}

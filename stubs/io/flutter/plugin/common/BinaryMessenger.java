/*
 * Stand-in for Flutter's BinaryMessenger: it keeps the handler of each channel name, lets the Dart
 * side send a call to a named channel and receive its answer, and hands each call that Android makes
 * to the Dart side's listener. As in Flutter, a call made before Dart runs is dropped, and one made
 * while Dart runs but does not yet listen is kept until it does. Values pass as they are, with no
 * codec.
 */
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    /** The Dart side's part: receives each call that Android makes on a channel. */
    public interface DartListener {
        void onCall(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<Runnable> keptForDart = new ArrayList<>();
    private DartListener dartListener;
    private boolean dartRunning;

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void runDart() {
        dartRunning = true;
    }

    void toDart(String channel, MethodCall call) {
        if (!dartRunning) return;
        if (dartListener != null) {
            dartListener.onCall(channel, call);
        } else {
            keptForDart.add(() -> dartListener.onCall(channel, call));
        }
    }

    /** A call from the Dart side; a channel with no handler answers notImplemented, as Flutter does. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    public void setDartListener(DartListener listener) {
        dartListener = listener;
        if (listener == null) return;
        for (Runnable kept : keptForDart) kept.run();
        keptForDart.clear();
    }
}

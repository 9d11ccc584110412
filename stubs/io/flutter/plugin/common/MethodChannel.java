// Stand-in for the Flutter engine, which is served nowhere here: only what the app calls.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

/** Stand-in: a named channel whose calls from the Dart side reach its handler. */
public class MethodChannel {
    private final DartExecutor messenger;
    private final String name;

    public MethodChannel(DartExecutor messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * Flutter's Result also has error, which this stub leaves out.
     */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}

// Stand-in for the Flutter engine, which is served nowhere here: only what the app calls.
package io.flutter.plugin.common;

import java.util.Map;

/** Stand-in: a call from the Dart side, its arguments null, a value or a map. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Unlike Flutter's version, this does not read a JSONObject argument.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}

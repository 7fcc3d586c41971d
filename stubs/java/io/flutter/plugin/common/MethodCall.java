// Stand-in for Flutter's engine: a method call from the Dart side, its arguments a map.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under {@code key}, or null when there are no arguments or no such key. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Flutter also reads a JSONObject here; this stub handles only a map.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}

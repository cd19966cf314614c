// Stand-in: Flutter's MethodCall (the engine is not served here): a method name and its arguments.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {

    public final String method;
    public final Object arguments;

    public MethodCall(final String method, final Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The value under key in the arguments map; null without arguments or without that key.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(final String key) {
        if (arguments == null) {
            return null;
        } else if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        throw new ClassCastException("The arguments are no map");
    }
}

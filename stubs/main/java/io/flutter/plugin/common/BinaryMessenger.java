// Stand-in: Flutter's binary messenger (the engine is not served here), in memory. It joins the
// app's method channels, by channel name, with whoever plays the Dart side (an example or a test),
// and passes every value as the standard message codec would carry it.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {

    /**
     * Whoever plays the Dart side: gets what the app invokes on its channels.
     */
    public interface DartSide {
        void onMethodCall(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> mHandlers = new HashMap<>();
    private DartSide mDartSide = null;

    public void setDartSide(final DartSide dartSide) {
        mDartSide = dartSide;
    }

    /**
     * A call from the Dart side: reaches the handler registered under the channel name, whose
     * reply comes back through result; a channel without a handler answers notImplemented.
     */
    public void callFromDart(final String channel, final String method, final Object arguments,
                             final MethodChannel.Result result) {
        final MethodChannel.MethodCallHandler handler = mHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, carry(arguments, true)), new MethodChannel.Result() {
            @Override
            public void success(final Object value) {
                result.success(carry(value, false));
            }

            @Override
            public void error(final String errorCode, final String errorMessage, final Object errorDetails) {
                result.error(errorCode, errorMessage, carry(errorDetails, false));
            }

            @Override
            public void notImplemented() {
                result.notImplemented();
            }
        });
    }

    void setMethodCallHandler(final String channel, final MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            mHandlers.remove(channel);
        } else {
            mHandlers.put(channel, handler);
        }
    }

    void send(final String channel, final MethodCall call) {
        if (mDartSide != null) {
            mDartSide.onMethodCall(channel, new MethodCall(call.method, carry(call.arguments, false)));
        }
    }

    /**
     * The value rebuilt from the types of the standard codec that the app uses (any other type
     * throws, as the codec does); an int from the Dart side arrives as an Integer when it fits in
     * 32 bits.
     */
    private static Object carry(final Object value, final boolean fromDart) {
        if (value == null || value instanceof Boolean || value instanceof Integer
                || value instanceof String) {
            return value;
        } else if (value instanceof Long) {
            final long number = (Long) value;
            return (fromDart && number == (int) number) ? Integer.valueOf((int) number) : value;
        } else if (value instanceof int[]) {
            return ((int[]) value).clone();
        } else if (value instanceof long[]) {
            return ((long[]) value).clone();
        } else if (value instanceof List) {
            final List<Object> list = new ArrayList<>();
            for (final Object item : (List<?>) value) {
                list.add(carry(item, fromDart));
            }
            return list;
        } else if (value instanceof Map) {
            final Map<Object, Object> map = new HashMap<>();
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(carry(entry.getKey(), fromDart), carry(entry.getValue(), fromDart));
            }
            return map;
        }
        throw new IllegalArgumentException("Unsupported value: " + value.getClass().getName());
    }
}

// Stand-in: Flutter's MethodChannel (the engine is not served here): a named channel on the
// engine's messenger, between the app and whoever plays the Dart side.
package io.flutter.plugin.common;

public class MethodChannel {

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger mMessenger;
    private final String mName;

    public MethodChannel(final BinaryMessenger messenger, final String name) {
        mMessenger = messenger;
        mName = name;
    }

    /**
     * Calls from the Dart side on this channel's name reach handler; null stops them.
     */
    public void setMethodCallHandler(final MethodCallHandler handler) {
        mMessenger.setMethodCallHandler(mName, handler);
    }

    public void invokeMethod(final String method, final Object arguments) {
        mMessenger.send(mName, new MethodCall(method, arguments));
    }
}

/*
 * Drives the app under Robolectric from a plain main. main runs the Launch test through JUnit, and
 * the test sets up the launcher activity and takes the engine's messenger. It then replays a Dart
 * session on one channel, and every calls back to Dart is printed by the handler given to
 * setDartSide. Each callFromDart prints the call, sends it with a result that prints the reply,
 * error or not-implemented, and then drains the main looper before the next call. The join map is
 * reused for react and leave, so those calls carry every join field with only action and reaction
 * changed.
 */
package com.veldevex.meetingclient.example;

import android.os.Looper;

import com.telvovia.commonlib.application.Application;
import com.telvovia.meetingclient.jni.JniApi;
import com.veldevex.meetingclient.session.ChatSessionController;
import com.veldevex.meetingclient.session.ClientSessionController;
import com.veldevex.meetingclient.session.LockSessionController;
import com.veldevex.meetingclient.session.RecordSessionController;
import com.veldevex.meetingclient.ui.activities.FlutterActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part under Robolectric (the app's Application starts, then its
 * launcher activity is launched), then plays the Dart side on the session channel: asks for the
 * state, joins a meeting, takes a few actions and leaves, printing every call the app sends back.
 * Run: mvn -B -q test-compile exec:java
 */
public class StartExample {

    /**
     * Every call made in Launch goes out on this channel name.
     */
    public static final String SESSION_CHANNEL = "com.telvovia.meetingclient/sessionChannel";

    /**
     * The arguments of a join, as the Dart side sends them.
     */
    public static Map<String, Object> joinArguments(final String accessCode, final String moderatorPin) {
        final Map<String, Object> arguments = new HashMap<>();
        arguments.put("action", ClientSessionController.ACTION_JOIN);
        // The text fields start empty. appName is overwritten just below, so only its put depends
        // on coming after this loop.
        for (final String key : new String[] {"appName", "token", "phoneNumber", "callbackPhoneNumber", "sbcUrl",
                "gatewayUrl", "password"}) {
            arguments.put(key, "");
        }
        arguments.put("appName", "Meeting Client");
        arguments.put("accessCode", accessCode);
        arguments.put("pin", moderatorPin);
        arguments.put("settingAttendeeName", "Ann");
        // All five flags go out false, so this join asks for none of them.
        for (final String key : new String[] {"audioRequired", "microphoneRequired", "cameraRequired", "phoneMode",
                "endMeeting"}) {
            arguments.put(key, false);
        }
        arguments.put("chatEnabled", true);
        arguments.put("reaction", JniApi.REACTION_TYPE_NONE);
        arguments.put("durationCountUpMode", 0);
        return arguments;
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {

        /**
         * Set in launch() before the first callFromDart; callFromDart would throw
         * NullPointerException if it were still null.
         */
        private BinaryMessenger mMessenger;

        private void callFromDart(final String method, final Map<String, Object> arguments) {
            System.out.println("Dart -> " + method + (arguments != null ? " " + arguments : ""));
            mMessenger.callFromDart(SESSION_CHANNEL, method, arguments, new MethodChannel.Result() {
                @Override
                public void success(final Object value) {
                    System.out.println("Dart <- reply " + value);
                }

                @Override
                public void error(final String errorCode, final String errorMessage, final Object errorDetails) {
                    System.out.println("Dart <- error " + errorCode + ": " + errorMessage);
                }

                @Override
                public void notImplemented() {
                    System.out.println("Dart <- not implemented");
                }
            });
            // Runs the tasks queued on the main looper, so work the call posted there is done and
            // printed before the next call starts.
            shadowOf(Looper.getMainLooper()).idle();
        }

        /**
         * keysAndValues are key/value pairs, with a String at each even index. For example,
         * action(ACTION_SEND, "text", "Hello", "recipientId", 0) gives {action, text,
         * recipientId}. An odd count throws ArrayIndexOutOfBoundsException at i + 1, and a
         * non-String key throws ClassCastException.
         */
        private static Map<String, Object> action(final int action, final Object... keysAndValues) {
            final Map<String, Object> arguments = new HashMap<>();
            arguments.put("action", action);
            for (int i = 0; i < keysAndValues.length; i += 2) {
                arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return arguments;
        }

        @Test
        public void launch() {
            // Robolectric creates the application and calls onCreate before the test body runs,
            // and that is what sets the instance read here.
            System.out.println("Application started: " + Application.getInstance().getClass().getName());
            // setup() takes the activity through create, start, postCreate, resume and visible, so
            // it is resumed when get() returns it.
            final FlutterActivity activity = Robolectric.buildActivity(FlutterActivity.class).setup().get();
            System.out.println("Activity launched and resumed: " + activity.getClass().getName());

            // Taken after setup, once the activity has its engine.
            mMessenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
            mMessenger.setDartSide((channel, call) -> System.out.println("Dart <- " + call.method
                    + (call.arguments != null ? " " + call.arguments : "")));

            callFromDart("requestState", null);
            // Kept in a variable because the react and leave calls below reuse and change this
            // same map.
            final Map<String, Object> join = joinArguments("5550100", "4321");
            callFromDart("performClientControllerAction", join);
            callFromDart("performLockControllerAction", action(LockSessionController.ACTION_LOCK));
            callFromDart("performRecordControllerAction", action(RecordSessionController.ACTION_TOGGLE));
            callFromDart("performChatControllerAction", action(ChatSessionController.ACTION_SEND,
                    "text", "Hello, everyone", "recipientId", 0));
            // The map is changed in place, so the reaction call still carries the access code, pin
            // and every other join field.
            join.put("action", ClientSessionController.ACTION_REACT);
            join.put("reaction", JniApi.REACTION_TYPE_RAISED_HAND);
            callFromDart("performClientControllerAction", join);
            // Leave keeps the raised-hand reaction set above, since nothing resets it.
            join.put("action", ClientSessionController.ACTION_LEAVE);
            callFromDart("performClientControllerAction", join);
        }
    }

    public static void main(final String[] args) {
        // Runs Launch with the runner named in its RunWith, and collects failures instead of
        // throwing them.
        final Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.out.println("Failed: " + failure.getTrace()));
        // Robolectric leaves a non-daemon thread behind: end here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

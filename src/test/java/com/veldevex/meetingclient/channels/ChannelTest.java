/*
 * Checks Channel's typed argument readers through a real FlutterEngine. ReadingChannel registers a
 * "test" method channel whose handler runs every reader on one call and replies with the list of
 * results, or with an error carrying the first IllegalArgumentException's message. The call helper
 * sends a method from the Dart side and returns whatever reply arrived, and the test then compares
 * those replies.
 */
package com.veldevex.meetingclient.channels;

import static org.junit.Assert.assertEquals;

import com.veldevex.meetingclient.ui.activities.FlutterActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    /** Replies with what the readers make of a call, or with the first reader's failure. */
    static class ReadingChannel extends Channel {
        ReadingChannel(final FlutterActivity activity) {
            super(activity);
        }

        @Override
        protected void doInitialize(final FlutterEngine engine) {
            new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "test").setMethodCallHandler((call, result) -> {
                try {
                    // Element [1] is taken from each array: List.of(1, 2) gives 2, showing that a
                    // List also reads as an int array, and the long array gives 1L << 40. "oi" is
                    // absent and "os" holds the Integer 7, so both optional readers return null.
                    result.success(Arrays.asList(readIntArgument(call, "i"), readLongArgument(call, "l"),
                            readBoolArgument(call, "b"), readStringArgument(call, "s"),
                            readIntArrayArgument(call, "ia")[1], readLongArrayArgument(call, "la")[1],
                            readOptionalIntArgument(call, "oi"), readOptionalStringArgument(call, "os")));
                } catch (IllegalArgumentException e) {
                    result.error("bad", e.getMessage(), null);
                }
            });
        }

        @Override
        protected void doDestroy() {
        }
    }

    private static Object call(final BinaryMessenger messenger, final Map<String, Object> args) {
        final Object[] reply = new Object[1];
        // reply[0] is read as soon as callFromDart returns, so the assertions rely on the reply
        // being delivered during that call; an error reply stores only its message.
        messenger.callFromDart("test", "read", args, new MethodChannel.Result() {
            public void success(Object result) { reply[0] = result; }
            public void error(String code, String message, Object details) { reply[0] = message; }
            public void notImplemented() { reply[0] = "notImplemented"; }
        });
        return reply[0];
    }

    @Test
    public void readersTakeTypedValuesAndRejectMissingOrMistypedOnes() {
        final FlutterEngine engine = new FlutterEngine();
        new ReadingChannel(Robolectric.buildActivity(FlutterActivity.class).setup().get()).initialize(engine);
        final BinaryMessenger messenger = engine.getDartExecutor().getBinaryMessenger();
        // The map is copied into a HashMap because the test later removes and replaces "i".
        final Map<String, Object> args = new HashMap<>(Map.of("i", 1, "l", 5L, "b", true, "s", "x",
                "ia", List.of(1, 2), "la", new long[] {1, 1L << 40}, "os", 7));

        // a small Dart int arrives as an Integer and still reads as a long; optional: missing or mistyped give null
        assertEquals(Arrays.asList(1, 5L, true, "x", 2, 1L << 40, null, null), call(messenger, args));
        args.remove("i");
        // With "i" missing, the first reader fails and its message becomes the reply.
        assertEquals("Missing argument [i]", call(messenger, args));
        args.put("i", 1L << 40);
        // 1L << 40, which is 1099511627776, does not fit in an int, so readIntArgument rejects it
        // as mistyped and puts the value in its message.
        assertEquals("Mistyped argument [i]: 1099511627776", call(messenger, args));
    }
}

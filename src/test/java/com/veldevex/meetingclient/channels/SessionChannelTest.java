/*
 * Tests the session method channel of a fully set-up FlutterActivity. setUp takes the activity
 * engine's messenger and installs a Dart side that records the method name of every message sent
 * to Dart. The call helper sends a method from the Dart side on the session channel, records the
 * reply as a string and idles. Together these check that requestState replays 21 distinct
 * controller updates, that join arguments connect a meeting and are answered true, that malformed
 * arguments are answered with an error and logged, and that an unknown method is answered
 * notImplemented.
 */
package com.veldevex.meetingclient.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.veldevex.meetingclient.example.StartExample;
import com.veldevex.meetingclient.session.MeetingTestBase;
import com.veldevex.meetingclient.ui.activities.FlutterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class SessionChannelTest extends MeetingTestBase {

    private final List<String> mToDart = new ArrayList<>();
    private final List<String> mReplies = new ArrayList<>();
    private ActivityController<FlutterActivity> mActivity;
    private BinaryMessenger mMessenger;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(FlutterActivity.class).setup();
        mMessenger = mActivity.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Only method names are kept; the arguments of messages to Dart are ignored.
        mMessenger.setDartSide((channel, call) -> mToDart.add(call.method));
    }

    @After
    public void tearDown() {
        // Each test builds its own activity in setUp, and this takes it through the rest of its
        // lifecycle afterwards.
        mActivity.pause().stop().destroy();
    }

    private void call(final String method, final Map<String, Object> arguments) {
        mMessenger.callFromDart(StartExample.SESSION_CHANNEL, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(final Object value) {
                mReplies.add("success " + value);
            }

            @Override
            public void error(final String errorCode, final String errorMessage, final Object errorDetails) {
                mReplies.add("error " + errorCode);
            }

            @Override
            public void notImplemented() {
                mReplies.add("notImplemented");
            }
        });
        // Idling after each call lets work queued by the handler, including messages to Dart, run
        // before the test asserts anything.
        idle();
    }

    @Test
    public void requestStateReplaysEveryController() {
        call("requestState", null);

        final Set<String> updated = new HashSet<>(mToDart);
        // The set and the list both hold 21 entries, so each update method was sent exactly once,
        // with no repeats.
        assertEquals(21, updated.size());
        assertEquals(21, mToDart.size());
        assertTrue(updated.contains("onClientControllerStateUpdated"));
        assertEquals(List.of("success null"), mReplies);
    }

    @Test
    public void aPerformCallReachesItsControllerAndAnswers() {
        // The join arguments give both a reply of true and a connected client; the lock controller
        // also reports its state as a result of the join.
        call("performClientControllerAction", StartExample.joinArguments("5550100", "4321"));

        assertEquals(List.of("success true"), mReplies);
        assertEquals(JniMeetingClient.STATE_CONNECTED, JniMeetingClient.Instance.getState());
        assertTrue(mToDart.contains("onClientControllerStateUpdated"));
        assertTrue(mToDart.contains("onLockControllerStateUpdated"));
    }

    @Test
    public void badCallsAreLoggedAndAnsweredOrNotImplemented() {
        // Two malformed requests are sent: one without the "action" key, and one whose
        // "chatEnabled" is a string; each should be answered with the error code "error" and
        // logged once under the SessionChannel tag.
        final Map<String, Object> noAction = new HashMap<>(StartExample.joinArguments("5550100", ""));
        noAction.remove("action");
        call("performClientControllerAction", noAction);
        final Map<String, Object> mistyped = StartExample.joinArguments("5550100", "");
        mistyped.put("chatEnabled", "yes");
        call("performClientControllerAction", mistyped);

        assertEquals(List.of("error error", "error error"), mReplies);
        assertEquals(null, JniMeetingClient.Instance.get(-1));
        int logged = 0;
        for (final ShadowLog.LogItem item : ShadowLog.getLogsForTag("SessionChannel")) {
            if (item.msg.startsWith("Failed to process flutter request [performClientControllerAction]")) {
                logged++;
            }
        }
        assertEquals(2, logged);

        // A method the channel does not handle is answered notImplemented, which is the third
        // reply recorded.
        call("performWeatherControllerAction", new HashMap<>());
        assertEquals("notImplemented", mReplies.get(2));
    }
}

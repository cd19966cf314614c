/*
 * Exercises session controllers against the in-memory meeting engine in MeetingModel. Each test
 * subclasses a controller so that its onStateUpdated counts into mUpdates, then starts and joins
 * it through join. It then drives performAction and checks getState and getActions. Engine answers
 * reach a controller only once the main looper runs, so tests call idle() after an engine-side
 * change and before asserting on it.
 */
package com.veldevex.meetingclient.session;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvovia.meetingclient.jni.JniApi;
import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniMeetingParams;
import com.telvovia.meetingclient.jni.JniSessionController;
import com.telvovia.meetingclient.stubs.MeetingModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The controllers over JniSessionController, each joined to meeting 1234 of the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionControllersTest extends MeetingTestBase {
    /**
     * Set by join and read by assertStateAndActions, so every test must call join first.
     */
    private SessionController mController;

    /** Initializes the controller, then joins: as a moderator with a PIN. */
    private JniSessionController join(final SessionController controller, final String pin) {
        mController = start(controller);
        // The model picks the role from the PIN: a non-empty PIN such as "9876" joins as
        // ROLE_TYPE_MODERATOR, and a null or empty PIN joins as ROLE_TYPE_SPEAKER, which decides
        // the actions offered.
        return join(new JniMeetingParams.Builder().setModeratorPin(pin)).getJniSessionController();
    }

    /**
     * Comparing state and actions as one two-element list makes a failure print both values
     * together.
     */
    private void assertStateAndActions(final int state, final int actions) {
        assertEquals(asList(state, actions), asList(mController.getState(), mController.getActions()));
    }

    @Test
    public void recordStartsForModerator() {
        // The anonymous subclass only counts each onStateUpdated call in mUpdates, and every test
        // below repeats this pattern.
        final RecordSessionController record = new RecordSessionController() {
            @Override
            public void onStateUpdated() { mUpdates++; }
        };
        final JniSessionController session = join(record, "9876");
        // A fresh meeting is not recording, so a moderator is offered only start and toggle.
        assertStateAndActions(RecordSessionController.STATE_STOPPED, RecordSessionController.ACTION_START | RecordSessionController.ACTION_TOGGLE);
        // STOP is not among the offered actions, so performAction refuses it with false.
        assertEquals(false, record.performAction(RecordSessionController.ACTION_STOP));
        // Starting flips the meeting's recording flag in the model, which reports it to every
        // party, so one state update reaches the controller.
        assertUpdates(1, () -> assertEquals(true, record.performAction(RecordSessionController.ACTION_START)));
        // The native session controller sees the same recording state that the controller shows.
        assertEquals(true, session.isRecordingActive());
        assertStateAndActions(RecordSessionController.STATE_RECORDING, RecordSessionController.ACTION_STOP | RecordSessionController.ACTION_TOGGLE);
    }

    @Test
    public void lockFollowsTheRoleGiven() {
        final LockSessionController lock = new LockSessionController() {
            @Override
            public void onStateUpdated() { mUpdates++; }
        };
        // A null PIN joins as a speaker, which is offered no lock action (actions 0).
        final JniSessionController session = join(lock, null);
        assertStateAndActions(LockSessionController.STATE_UNLOCKED, 0);
        assertEquals(false, lock.performAction(LockSessionController.ACTION_LOCK));
        // Makes the client's own session a moderator with the co-host extra role, as a host would.
        MeetingModel.setRole(session.getClientSessionId(), JniApi.ROLE_TYPE_MODERATOR, JniApi.ROLE_TYPE_CO_HOST);
        // The role change reaches the controller only once the main looper runs.
        idle();
        assertStateAndActions(LockSessionController.STATE_UNLOCKED, LockSessionController.ACTION_LOCK);
        // The model toggles the meeting's lock and tells every party, giving one update.
        assertUpdates(1, () -> lock.performAction(LockSessionController.ACTION_LOCK));
        assertStateAndActions(LockSessionController.STATE_LOCKED, LockSessionController.ACTION_UNLOCK);
    }

    @Test
    public void qaModeIsTurnedOnAndIsUnavailableInABreakoutRoom() {
        final QaSessionController qa = new QaSessionController() {
            @Override
            public void onStateUpdated() { mUpdates++; }
        };
        final JniSessionController session = join(qa, "9876");
        // Q&A starts off, so taking the next questioner is refused.
        assertEquals(false, qa.performAction(QaSessionController.ACTION_TALK_NEXT));
        assertUpdates(1, () -> qa.performAction(QaSessionController.ACTION_ENABLE));
        assertStateAndActions(QaSessionController.STATE_ON, QaSessionController.ACTION_DISABLE
                | QaSessionController.ACTION_TALK_NEXT | QaSessionController.ACTION_CLEAR_QUEUE);
        // Room 1 must exist before the move, because the model ignores moves into a sub-conference
        // it does not hold.
        session.createRooms(1);
        idle();
        // Moving the client's own attendee into room 1 makes Q&A unavailable with no actions,
        // though the meeting's Q&A flag stays on.
        session.getJniClient().getJniAttendeeController().moveToSubConference(session.getClientAttendee().getId(), 1);
        idle();
        assertStateAndActions(QaSessionController.STATE_UNAVAILABLE, 0);
    }

    @Test
    public void groupMuteGivesLectureMode() {
        final GroupMuteSessionController mute = new GroupMuteSessionController() {
            @Override
            public void onStateUpdated() { mUpdates++; }
        };
        // The returned native controller is not needed for group mute, so it is dropped.
        join(mute, "9876");
        assertStateAndActions(GroupMuteSessionController.STATE_OFF,
                GroupMuteSessionController.ACTION_MUTE | GroupMuteSessionController.ACTION_MUTE_STRICT);
        // Unmute is not offered while the group is off, so it is refused.
        assertEquals(false, mute.performAction(GroupMuteSessionController.ACTION_UNMUTE));
        // A strict mute sets the group's mute type in the model; the controller shows it as
        // lecture mode and then offers a plain mute or an unmute.
        assertUpdates(1, () -> mute.performAction(GroupMuteSessionController.ACTION_MUTE_STRICT));
        assertStateAndActions(GroupMuteSessionController.STATE_LECTURE,
                GroupMuteSessionController.ACTION_MUTE | GroupMuteSessionController.ACTION_UNMUTE);
    }

    @Test
    public void holdPutsGroupsOnHoldAndResumesThem() {
        final HoldSessionController hold = new HoldSessionController() {
            @Override
            public void onStateUpdated() { mUpdates++; }
        };
        join(hold, "9876");
        assertEquals(false, hold.performAction(HoldSessionController.ACTION_RESUME));
        // The hold itself is not counted; idle() delivers the group's on-hold report before the
        // state is checked.
        hold.performAction(HoldSessionController.ACTION_HOLD);
        idle();
        assertStateAndActions(HoldSessionController.STATE_ON_HOLD, HoldSessionController.ACTION_RESUME);
        // Resuming clears the group's hold flag in the model and gives one update.
        assertUpdates(1, () -> hold.performAction(HoldSessionController.ACTION_RESUME));
        assertStateAndActions(HoldSessionController.STATE_RESUMED, HoldSessionController.ACTION_HOLD);
    }

    @Test
    public void softPhoneRecordingStartsForTheClientAttendee() {
        final SoftPhoneRecordSessionController record = new SoftPhoneRecordSessionController() {
            @Override
            public void onStateUpdated() { mUpdates++; }
        };
        // The same params serve both the refused stop and the start.
        final SoftPhoneRecordSessionController.ActionParams params =
                new SoftPhoneRecordSessionController.ActionParams("call-1", "5550100", "Ann");
        // A speaker, joined with a null PIN, may still record its soft-phone call.
        join(record, null);
        // Nothing is recording yet, so stop is refused.
        assertEquals(false, record.performAction(SoftPhoneRecordSessionController.ACTION_STOP, params));
        assertUpdates(1, () -> record.performAction(SoftPhoneRecordSessionController.ACTION_START, params));
        assertStateAndActions(SoftPhoneRecordSessionController.STATE_RECORDING, SoftPhoneRecordSessionController.ACTION_STOP);
        // The native session controller reached through JniMeetingClient.Instance reports
        // soft-phone recording as active.
        assertTrue(JniMeetingClient.Instance.get(-1).getJniSessionController().isSoftPhoneRecordingActive());
    }

    @Test
    public void breakoutRoomsAreCreatedNamedAndJoined() {
        final BreakoutRoomSessionController rooms = new BreakoutRoomSessionController() {
            @Override
            public void onStateUpdated() { mUpdates++; }
        };
        join(rooms, "9876");
        // One ActionParams serves every action below; the rooms assertion shows that it yields
        // rooms 1 and 2 and names room 1 "Blue".
        final BreakoutRoomSessionController.ActionParams params = new BreakoutRoomSessionController.ActionParams(
                2, 0, new long[0], 1, true, 0, false, "Blue");
        // Switching rooms is refused while no rooms are open.
        assertEquals(false, rooms.performAction(BreakoutRoomSessionController.ACTION_SWITCH_ROOM, params));
        rooms.performAction(BreakoutRoomSessionController.ACTION_CREATE_ROOMS, params);
        idle();
        assertEquals(BreakoutRoomSessionController.STATE_ROOMS_OPEN, rooms.getState());
        // Creating rooms is refused once rooms are open.
        assertEquals(false, rooms.performAction(BreakoutRoomSessionController.ACTION_CREATE_ROOMS, params));
        assertUpdates(1, () -> rooms.performAction(BreakoutRoomSessionController.ACTION_SET_CUSTOM_NAME, params));
        // Room 2 keeps an empty name; only room 1 takes the custom name.
        assertEquals(asList(new BreakoutRoomSessionController.SessionBreakoutRoom(1, 0, "Blue"),
                new BreakoutRoomSessionController.SessionBreakoutRoom(2, 0, "")), rooms.getRooms());
        // The switch needs idle() before the controller reports being in a room.
        rooms.performAction(BreakoutRoomSessionController.ACTION_SWITCH_ROOM, params);
        idle();
        assertEquals(BreakoutRoomSessionController.STATE_IN_ROOM, rooms.getState());
    }
}

/*
 * Keeps a copy of the meeting's attribute values by listening to a JniSessionController. Each
 * onSessionAttributeChanged report stores one value. Each onSessionEstablished report puts every
 * field back to its default. The constructor registers the listener, so the fields change only
 * through these two callbacks. The getters return whatever was stored last.
 */
package com.telvovia.meetingclient.jni;

/**
 * The conference attribute values as the session reports them through
 * JniSessionController.Listener.onSessionAttributeChanged (types JniApi.ATTR_TYPE_*). Values are
 * kept as reported; a new session starts from the defaults until the session reports its own.
 */
public class JniMeetingAttributes {
    /**
     * These defaults must match resetProperties, so a fresh object and a reset one read alike. A
     * new attribute needs a field here, a case in the switch and a line in resetProperties.
     */
    private boolean mShowAttendees = false;
    private boolean mAnnounceAttendeesCount = false;
    private boolean mEntryTones = false;
    private boolean mExitTones = false;
    private boolean mAskJobCode = false;
    private int mChatAttribute = 0;
    private int mChatPolicyAttribute = 0;
    private int mRecordingAttribute = 0;
    private int mLobbyAttribute = 0;
    private int mSubConferenceAttribute = 0;
    private int mScreenSharingAttribute = 0;
    private int mVideoAttribute = 0;

    /**
     * Held here because the session controller holds its listeners weakly.
     */
    private final JniSessionController.Listener mSessionControllerListener = new JniSessionController.ListenerImpl() {
        @Override
        public void onSessionEstablished(final long sessionId) {
            // Clears values left over from an earlier session, so an attribute the new session
            // never reports reads as its default instead of a stale value.
            resetProperties();
        }

        @Override
        public void onSessionAttributeChanged(final int type, final int value) {
            // Boolean attributes arrive as ints and count as true for any nonzero value. For
            // example, ATTR_TYPE_ENTRY_TONES with value 2 sets mEntryTones to true, while
            // ATTR_TYPE_CHAT with value 2 stores 2. A type not listed here matches no case and
            // changes nothing.
            switch (type) {
                case JniApi.ATTR_TYPE_SHOW_ATTENDEES: mShowAttendees = (value != 0); break;
                case JniApi.ATTR_TYPE_ANNOUNCE_ATTENDEES_COUNT: mAnnounceAttendeesCount = (value != 0); break;
                case JniApi.ATTR_TYPE_ENTRY_TONES: mEntryTones = (value != 0); break;
                case JniApi.ATTR_TYPE_EXIT_TONES: mExitTones = (value != 0); break;
                case JniApi.ATTR_TYPE_ASK_JOB_CODE: mAskJobCode = (value != 0); break;
                case JniApi.ATTR_TYPE_CHAT: mChatAttribute = value; break;
                case JniApi.ATTR_TYPE_CHAT_POLICY: mChatPolicyAttribute = value; break;
                case JniApi.ATTR_TYPE_RECORDING: mRecordingAttribute = value; break;
                case JniApi.ATTR_TYPE_LOBBY: mLobbyAttribute = value; break;
                case JniApi.ATTR_TYPE_SUBCONFERENCE_POLICY: mSubConferenceAttribute = value; break;
                case JniApi.ATTR_TYPE_SCREEN_SHARING: mScreenSharingAttribute = value; break;
                case JniApi.ATTR_TYPE_VIDEO: mVideoAttribute = value; break;
            }
        }
    };

    /**
     * Sets the same defaults as the field initialisers; this is the only place besides the switch
     * that writes the fields.
     */
    private void resetProperties() {
        mShowAttendees = false;
        mAnnounceAttendeesCount = false;
        mEntryTones = false;
        mExitTones = false;
        mAskJobCode = false;
        mChatAttribute = 0;
        mChatPolicyAttribute = 0;
        mRecordingAttribute = 0;
        mLobbyAttribute = 0;
        mSubConferenceAttribute = 0;
        mScreenSharingAttribute = 0;
        mVideoAttribute = 0;
    }

    /**
     * Registers once and never removes the listener. The field holding the listener lives as long
     * as this object, so the registration lasts that long too.
     */
    JniMeetingAttributes(final JniSessionController sessionController) {
        sessionController.addListener(mSessionControllerListener);
    }

    public boolean isShowAttendees() {
        return mShowAttendees;
    }

    public boolean isAnnounceAttendeesCount() {
        return mAnnounceAttendeesCount;
    }

    public boolean isEntryTones() {
        return mEntryTones;
    }

    public boolean isExitTones() {
        return mExitTones;
    }

    public boolean isAskJobCode() {
        return mAskJobCode;
    }

    public int getChatAttribute() {
        return mChatAttribute;
    }

    public int getChatPolicyAttribute() {
        return mChatPolicyAttribute;
    }

    public int getRecordingAttribute() {
        return mRecordingAttribute;
    }

    public int getLobbyAttribute() {
        return mLobbyAttribute;
    }

    public int getSubConferenceAttribute() {
        return mSubConferenceAttribute;
    }

    public int getScreenSharingAttribute() {
        return mScreenSharingAttribute;
    }

    public int getVideoAttribute() {
        return mVideoAttribute;
    }
}

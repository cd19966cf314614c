/*
 * Defines the integer and string codes this client uses for call, conference, presence, media,
 * role and whiteboard states, along with three small static helpers. RoleAttribute turns a role
 * string of single-letter flags into a bitmask and collapses it to one of five canonical values.
 * Utils maps known leave-reason texts to localized string resources and falls back to the raw
 * text. ChatRoleAttribute moves chat-permission bits from a high range down to a low range. None
 * of the code holds instance state, so any member can be called from any place in any order.
 */
package com.telvovia.meetingclient.jni;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvovia.commonlib.utils.TextUtils;
import com.telvovia.meetingclient.R;

/**
 * Holds only static constants and static nested helpers, so no instance is ever needed.
 */
public class JniApi {

    public static final int SOFTPHONE_DEST_TYPE_UNKNOWN = 0;
    public static final int SOFTPHONE_DEST_TYPE_CCONF = 1;
    public static final int SOFTPHONE_DEST_TYPE_VMAIL = 2;
    public static final int SOFTPHONE_DEST_TYPE_MEETING = 3;
    public static final int SOFTPHONE_DEST_TYPE_BLOCKED = 4;

    public static final int ROLE_TYPE_UNKNOWN = 0;
    public static final int ROLE_TYPE_MODERATOR = 1;
    public static final int ROLE_TYPE_SPEAKER = 2;
    public static final int ROLE_TYPE_LISTENER = 4;
    /**
     * The extended-role bit sits well above the base role bits 1, 2 and 4, so it can be ORed onto
     * them without overlap.
     */
    public static final int ROLE_TYPE_EXTENDED_ROLE = 0x080;
    /**
     * The co-host value is 1 | 0x80 = 0x81 (129) and the panelist value is 2 | 0x80 = 0x82 (130),
     * so a test such as (role & ROLE_TYPE_MODERATOR) also matches a co-host.
     */
    public static final int ROLE_TYPE_CO_HOST = (ROLE_TYPE_MODERATOR | ROLE_TYPE_EXTENDED_ROLE);
    public static final int ROLE_TYPE_PANELIST = (ROLE_TYPE_SPEAKER | ROLE_TYPE_EXTENDED_ROLE);

    /**
     * Converts between the letter-string form of a role attribute and its bitmask form; each
     * letter sets exactly one private bit.
     */
    public static class RoleAttribute {

        private static final char ROLE_CHAR_HOST = 'h';
        private static final char ROLE_CHAR_PARTICIPANT = 'p';
        private static final char ROLE_CHAR_LISTENER = 'l';
        private static final char ROLE_CHAR_TEAM = 't';

        /**
         * Each value is a distinct power of two, so letters can be ORed together in any order and
         * repeats leave the mask unchanged.
         */
        private static final int ROLE_HOST = 1;
        private static final int ROLE_PARTICIPANT = 2;
        private static final int ROLE_LISTENER = 4;
        private static final int ROLE_TEAM = 8;

        public static final String ATTR_STRING_OFF = "";
        public static final String ATTR_STRING_HOST = "h";
        /**
         * The empty string forces string concatenation, because adding two chars directly would
         * produce their numeric sum as an int; the results are "hp", "hpl" and "ht".
         */
        public static final String ATTR_STRING_PARTICIPANT = ROLE_CHAR_HOST + "" + ROLE_CHAR_PARTICIPANT;
        public static final String ATTR_STRING_LISTENER = ROLE_CHAR_HOST + "" + ROLE_CHAR_PARTICIPANT + "" + ROLE_CHAR_LISTENER;
        public static final String ATTR_STRING_TEAM = ROLE_CHAR_HOST + "" + ROLE_CHAR_TEAM;

        /**
         * Each ATTR_ value equals what parseAttr returns for the matching ATTR_STRING_ constant:
         * off 0, host 1, participant 3, listener 7, team 9.
         */
        public static final int ATTR_OFF = 0;
        public static final int ATTR_HOST = ROLE_HOST;
        public static final int ATTR_PARTICIPANT = (ROLE_HOST | ROLE_PARTICIPANT);
        public static final int ATTR_LISTENER = (ROLE_HOST | ROLE_PARTICIPANT | ROLE_LISTENER);
        public static final int ATTR_TEAM = (ROLE_HOST | ROLE_TEAM);

        /**
         * Null, empty and unrecognized letters add no bits, so they fall through to ATTR_OFF.
         * Example: "ph" gives 1 | 2 = 3, which normalizes to ATTR_PARTICIPANT, while "pl" without
         * 'h' gives 6 and normalizes to ATTR_OFF.
         */
        public static int parseAttr(String attrString) {
            int result = 0;
            if (attrString != null) {
                final int len = attrString.length();
                for (int i = 0; i < len; ++i) {
                    switch (attrString.charAt(i)) {
                        case ROLE_CHAR_HOST:
                            result |= ROLE_HOST;
                            break;

                        case ROLE_CHAR_PARTICIPANT:
                            result |= ROLE_PARTICIPANT;
                            break;

                        case ROLE_CHAR_LISTENER:
                            result |= ROLE_LISTENER;
                            break;

                        case ROLE_CHAR_TEAM:
                            result |= ROLE_TEAM;
                            break;
                    }
                }
            }
            // Normalizing keeps the method's output limited to the five ATTR_ values, whatever mix
            // of letters came in.
            result = normalizeAttr(result);
            return result;
        }

        /**
         * The host bit is required, and without it every other bit is ignored. Participant takes
         * precedence over team, and listener counts only when participant is also set. Example: 11
         * (h, p, t) returns ATTR_PARTICIPANT and drops team, and 5 (h, l) returns ATTR_HOST.
         */
        public static int normalizeAttr(int attr) {
            if ((attr & ROLE_HOST) != 0) {
                if ((attr & ROLE_PARTICIPANT) != 0) {
                    if ((attr & ROLE_LISTENER) != 0) {
                        return ATTR_LISTENER;
                    }
                    return ATTR_PARTICIPANT;
                }
                if ((attr & ROLE_TEAM) != 0) {
                    return ATTR_TEAM;
                }
                return ATTR_HOST;
            }
            return ATTR_OFF;
        }
    }

    public static final int MEDIA_HOLD_TYPE_UNKNOWN = 0;
    public static final int MEDIA_HOLD_TYPE_CONFERENCE = 1;
    public static final int MEDIA_HOLD_TYPE_LICENSE = 2;
    public static final int MEDIA_HOLD_TYPE_UNAVAILABLE = 3;
    public static final int MEDIA_HOLD_TYPE_OVERLOADED = 4;

    public static final int AGC_ADAPTIVE_ANALOG = 0;
    public static final int AGC_ADAPTIVE_DIGITAL = 1;
    public static final int AGC_FIXED_DIGITAL = 2;

    public static final int EC_MODE_CONFERENCE = 0;
    public static final int EC_MODE_AECM = 1;

    public static final int NS_LEVEL_LOW = 0;
    public static final int NS_LEVEL_MODERATE = 1;
    public static final int NS_LEVEL_HIGH = 2;
    public static final int NS_LEVEL_VERY_HIGH = 3;
    public static final int NS_LEVEL_KRISP = 4;

    public static final int PROPOSAL_MODE_NONE = 0;
    public static final int PROPOSAL_MODE_RESUME = 1;
    public static final int PROPOSAL_MODE_DIRECTOR = 2;

    /**
     * Unknown is -1 here, unlike most groups in this class where unknown is 0, so 0 is a real
     * client type.
     */
    public static final int CLIENT_TYPE_UNKNOWN = -1;
    public static final int CLIENT_TYPE_PRIVATE = 0;
    public static final int CLIENT_TYPE_PRIVATE_ASD = 1;
    public static final int CLIENT_TYPE_FOREIGN = 2;

    /**
     * The view-layout flags are powers of two and can be combined; for example, skipping both
     * host-muted and Q&A-muted views is 1 | 2 = 3.
     */
    public static final int VIEW_LAYOUT_FLAG_NONE = 0;
    public static final int VIEW_LAYOUT_FLAG_SKIP_HOST_MUTED = 1;
    public static final int VIEW_LAYOUT_FLAG_SKIP_QA_MUTED = 2;
    public static final int VIEW_LAYOUT_FLAG_HOST_ONLY = 4;

    public static final int PRESENCE_CONNECTION_STATE_DISCONNECTED = 0;
    public static final int PRESENCE_CONNECTION_STATE_CONNECTING = 1;
    public static final int PRESENCE_CONNECTION_STATE_TRANSPORT_INITIALIZATION = 2;
    public static final int PRESENCE_CONNECTION_STATE_AUTHENTICATION = 3;
    public static final int PRESENCE_CONNECTION_STATE_SESSION_INITIALIZATION = 4;
    public static final int PRESENCE_CONNECTION_STATE_CONNECTED = 5;

    public static final int PRESENCE_UPLOADER_STATE_UNKNOWN = 0;
    public static final int PRESENCE_UPLOADER_STATE_IN_PROGRESS = 1;
    public static final int PRESENCE_UPLOADER_STATE_COMPLETE = 2;
    public static final int PRESENCE_UPLOADER_STATE_FAILED = 3;

    public static final int PRESENCE_DOWNLOADER_STATE_UNKNOWN = 0;
    public static final int PRESENCE_DOWNLOADER_STATE_IN_PROGRESS = 1;
    public static final int PRESENCE_DOWNLOADER_STATE_COMPLETE = 2;
    public static final int PRESENCE_DOWNLOADER_STATE_FAILED = 3;

    public static final int PRESENCE_MESSAGE_TYPE_UNKNOWN = 0;
    public static final int PRESENCE_MESSAGE_TYPE_JOIN = 1;
    public static final int PRESENCE_MESSAGE_TYPE_LEAVE = 2;
    public static final int PRESENCE_MESSAGE_TYPE_REGULAR = 3;

    public static final int PRESENCE_MESSAGE_META_TYPE_UNKNOWN = 0;
    public static final int PRESENCE_MESSAGE_META_TYPE_CALL = 1;
    public static final int PRESENCE_MESSAGE_META_TYPE_ATTACHMENT = 2;
    public static final int PRESENCE_MESSAGE_META_TYPE_QUOTE = 3;

    public static final int PRESENCE_ATTACHMENT_TYPE_UNKNOWN = 0;
    public static final int PRESENCE_ATTACHMENT_TYPE_FILE = 1;
    public static final int PRESENCE_ATTACHMENT_TYPE_IMAGE = 2;
    public static final int PRESENCE_ATTACHMENT_TYPE_SOUND = 3;

    public static final int SOFTPHONE_CONNECTION_STATE_DISCONNECTED = 0;
    public static final int SOFTPHONE_CONNECTION_STATE_RECONNECTING = 1;
    public static final int SOFTPHONE_CONNECTION_STATE_CONNECTING = 2;
    public static final int SOFTPHONE_CONNECTION_STATE_REGISTERED = 3;
    public static final int SOFTPHONE_CONNECTION_STATE_ESTABLISHED = 4;

    public static final int SOFTPHONE_CALL_STATE_UNKNOWN = 0;
    public static final int SOFTPHONE_CALL_STATE_NEW = 1;
    public static final int SOFTPHONE_CALL_STATE_STARTED = 2;
    public static final int SOFTPHONE_CALL_STATE_RINGING = 3;
    public static final int SOFTPHONE_CALL_STATE_ESTABLISHED = 4;
    /**
     * Finished is 6; no constant in this group uses 5, so the states cannot be treated as a dense
     * index.
     */
    public static final int SOFTPHONE_CALL_STATE_FINISHED = 6;

    public static final int SOFTPHONE_CALL_HISTORY_STATE_UNKNOWN = 0;
    public static final int SOFTPHONE_CALL_HISTORY_STATE_ESTABLISHED = 1;
    public static final int SOFTPHONE_CALL_HISTORY_STATE_NO_ANSWER = 2;

    public static final int BROADCASTER_STATE_IDLE = 0;
    public static final int BROADCASTER_STATE_PREPARING = 1;
    public static final int BROADCASTER_STATE_PLAYING = 2;
    public static final int BROADCASTER_STATE_PAUSED = 3;
    public static final int BROADCASTER_STATE_SEEKING = 4;
    public static final int BROADCASTER_STATE_ERROR = 5;

    public static final int BENDER_STATUS_EMPTY = 0;
    public static final int BENDER_STATUS_LIVE = 1;
    public static final int BENDER_STATUS_PAUSE = 2;
    public static final int BENDER_STATUS_PLAY = 3;

    public static final int DISCONNECT_TYPE_UNKNOWN = 0;
    public static final int DISCONNECT_TYPE_USER = 1;
    public static final int DISCONNECT_TYPE_BRIDGE = 2;

    /**
     * The call tags are single bits, so one call can carry several tags; team member plus panelist
     * is 0x05.
     */
    public static final int CALL_TAGS_TEAM_MEMBER = 0x01;
    public static final int CALL_TAGS_CO_HOST = 0x02;
    public static final int CALL_TAGS_PANELIST = 0x04;

    /**
     * The invalid mouse event is -1 because 0 already means a move.
     */
    public static final int DIRECTOR_MOUSE_EVENT_INVALID = -1;
    public static final int DIRECTOR_MOUSE_EVENT_MOVE = 0;
    public static final int DIRECTOR_MOUSE_EVENT_DOWN = 1;
    public static final int DIRECTOR_MOUSE_EVENT_UP = 2;
    public static final int DIRECTOR_MOUSE_EVENT_DRAG = 3;

    public static final int DIRECTOR_MOUSE_BUTTON_LEFT = 0;
    public static final int DIRECTOR_MOUSE_BUTTON_RIGHT = 1;
    public static final int DIRECTOR_MOUSE_BUTTON_MIDDLE = 2;

    public static final int WHITEBOARD_PAINTER_MODE_PEN = 1;
    public static final int WHITEBOARD_PAINTER_MODE_ERASER = 2;
    public static final int WHITEBOARD_PAINTER_MODE_ARROW = 3;

    /**
     * These are the textual keys for conference attributes; the numeric ATTR_TYPE_ codes below are
     * a separate set of identifiers.
     */
    public static final String ATTR_NAME_CONFERENCE_LOBBY = "conference_lobby";
    public static final String ATTR_NAME_CONFERENCE_VIDEO = "conference_video_policy";
    public static final String ATTR_NAME_CONFERENCE_SCREEN_SHARING = "conference_ss_policy";
    public static final String ATTR_NAME_CONFERENCE_CHAT = "conference_chat_status";
    public static final String ATTR_NAME_CONFERENCE_CHAT_POLICY = "conference_chat_policy";
    public static final String ATTR_NAME_CONFERENCE_STOP_WAIT = "conference_stop_wait";
    public static final String ATTR_NAME_CONFERENCE_START_WAIT = "conference_start_wait";
    public static final String ATTR_NAME_CONFERENCE_START_HOW = "conference_start_how";
    public static final String ATTR_NAME_CONFERENCE_STOP_HOW = "conference_stop_how";
    public static final String ATTR_NAME_CONFERENCE_RECORDING = "conference_recording";
    public static final String ATTR_NAME_ASK_JOB_CODE = "call_jobcodeonenter";
    public static final String ATTR_NAME_ENTRY_TONES = "conference_entrytones";
    public static final String ATTR_NAME_EXIT_TONES = "conference_exittones";
    public static final String ATTR_NAME_SHOW_ATTENDEES = "conference_show_attendees";
    public static final String ATTR_NAME_ANNOUNCE_ATTENDEES_COUNT = "call_announceparticipantcount";
    public static final String ATTR_NAME_SUB_CONFERENCE = "conference_subconf_policy";

    public static final int ATTR_TYPE_CHAT_POLICY = 1;
    public static final int ATTR_TYPE_SCREEN_SHARING = 2;
    public static final int ATTR_TYPE_VIDEO = 3;

    /**
     * App-specific types set the 0xF00 bits, so the three below are 0xF01, 0xF02 and 0xF03 (3841
     * to 3843). A check of (type & ATTR_TYPE_APP_SPECIFIC) separates them from the plain types,
     * which are all below 0x100.
     */
    public static final int ATTR_TYPE_APP_SPECIFIC = 0xF00;
    public static final int ATTR_TYPE_SHOW_ATTENDEES = ATTR_TYPE_APP_SPECIFIC | 1;
    public static final int ATTR_TYPE_CHAT = ATTR_TYPE_APP_SPECIFIC | 2;
    public static final int ATTR_TYPE_LOBBY = ATTR_TYPE_APP_SPECIFIC | 3;

    /**
     * The plain types are not declared in numeric order: announce-attendees-count is 5, and the
     * others here run from 6 to 10.
     */
    public static final int ATTR_TYPE_ENTRY_TONES = 6;
    public static final int ATTR_TYPE_EXIT_TONES = 7;
    public static final int ATTR_TYPE_ASK_JOB_CODE = 8;
    public static final int ATTR_TYPE_RECORDING = 9;
    public static final int ATTR_TYPE_ANNOUNCE_ATTENDEES_COUNT = 5;
    public static final int ATTR_TYPE_SUBCONFERENCE_POLICY = 10;

    /**
     * Lobby and chat values are separate ranges that each start again at 0 or 1, so they are only
     * meaningful together with their attribute type.
     */
    public static final int ATTR_LOBBY_UNDEFINED = 0;
    public static final int ATTR_LOBBY_OFF = 1;
    public static final int ATTR_LOBBY_WAIT = 2;
    public static final int ATTR_LOBBY_REJECT = 3;
    public static final int ATTR_LOBBY_TEAM = 4;
    public static final int ATTR_CHAT_OFF = 0;
    public static final int ATTR_CHAT_ON = 1;
    public static final int ATTR_CHAT_TEXT = 2;

    public static final int ATTR_RECORDING_OFF = 0;
    public static final int ATTR_RECORDING_ON = 1;
    public static final int ATTR_RECORDING_AUTO = 2;

    /**
     * The media types are bit flags whose values do not follow declaration order: participant
     * screen sharing is 0x02, participant video 0x04, presenter screen sharing 0x08 and presenter
     * video 0x10. Audio plus participant video is therefore 0x05.
     */
    public static final int MEDIA_TYPE_AUDIO = 0x01;
    public static final int MEDIA_TYPE_SCREEN_SHARING_PARTICIPANT = 0x02;
    public static final int MEDIA_TYPE_SCREEN_SHARING_PRESENTER = 0x08;
    public static final int MEDIA_TYPE_VIDEO_PARTICIPANT = 0x04;
    public static final int MEDIA_TYPE_VIDEO_PRESENTER = 0x10;
    public static final int MEDIA_TYPE_CONTROLLING = 0x20;

    /**
     * Unknown is -1, so 0 is a definite "not muted" value rather than a missing one.
     */
    public static final int MUTE_TYPE_UNKNOWN = -1;
    public static final int MUTE_TYPE_FALSE = 0;
    public static final int MUTE_TYPE_STRICT = 1;
    public static final int MUTE_TYPE_RELAXED = 2;

    public static final int REACTION_TYPE_NONE = 0;
    public static final int REACTION_TYPE_RAISED_HAND = 1;
    public static final int REACTION_TYPE_LIKE = 2;
    public static final int REACTION_TYPE_DISLIKE = 3;
    public static final int REACTION_TYPE_LAUGH = 4;
    public static final int REACTION_TYPE_ENCOURAGE = 5;
    public static final int REACTION_TYPE_AGREE = 6;

    public static final int CHAT_MSG_TYPE_PRIVATE = 0;
    public static final int CHAT_MSG_TYPE_BROADCAST = 1;
    public static final int CHAT_MSG_TYPE_BROADCAST_SC = 2;

    public static final int DIRECTOR_STATUS_MSG_RECEIVED = 1;
    public static final int DIRECTOR_STATUS_YES = 2;
    public static final int DIRECTOR_STATUS_NO = 3;
    public static final int DIRECTOR_STATUS_CANCEL = 4;

    public static final int NETWORK_INSPECTOR_SERVICE_NONE = 0;
    public static final int NETWORK_INSPECTOR_SERVICE_SIP = 1;
    public static final int NETWORK_INSPECTOR_SERVICE_RTP = 2;
    public static final int NETWORK_INSPECTOR_SERVICE_SCREEN_SHARING = 3;

    public static final int NETWORK_INSPECTOR_PROPERTY_NONE = 0;
    public static final int NETWORK_INSPECTOR_PROPERTY_LATENCY = 1;
    public static final int NETWORK_INSPECTOR_PROPERTY_DOWNLOAD_SPEED = 2;
    /**
     * The property values 1, 2 and 4 are distinct bits, so latency and upload speed together would
     * be 5; the service values above are plain ordinals and cannot be combined.
     */
    public static final int NETWORK_INSPECTOR_PROPERTY_UPLOAD_SPEED = 4;

    public static final int VIDEO_SOURCE_TYPE_PEER_PRIMARY = 0;
    public static final int VIDEO_SOURCE_TYPE_PEER_SECONDARY_1 = 1;
    public static final int VIDEO_SOURCE_TYPE_PEER_SECONDARY_2 = 2;
    public static final int VIDEO_SOURCE_TYPE_PEER_SECONDARY_3 = 3;
    public static final int VIDEO_SOURCE_TYPE_PEER_SECONDARY_4 = 4;
    public static final int VIDEO_SOURCE_TYPE_PEER_SECONDARY_5 = 5;

    /**
     * At 0x100 (256), the self source stays clear of the peer slot numbers 0 to 5, so one int can
     * name either kind without a clash.
     */
    public static final int VIDEO_SOURCE_TYPE_SELF_PRIMARY = 0x100;

    /**
     * The array lists seven sources: the peer primary, five peer secondaries in ascending order,
     * and the self primary last.
     */
    public static final int[] VIDEO_SOURCES = {VIDEO_SOURCE_TYPE_PEER_PRIMARY, VIDEO_SOURCE_TYPE_PEER_SECONDARY_1, VIDEO_SOURCE_TYPE_PEER_SECONDARY_2, VIDEO_SOURCE_TYPE_PEER_SECONDARY_3, VIDEO_SOURCE_TYPE_PEER_SECONDARY_4, VIDEO_SOURCE_TYPE_PEER_SECONDARY_5, VIDEO_SOURCE_TYPE_SELF_PRIMARY};

    /**
     * Static conversion helpers that need an Android Context only to resolve string resources.
     */
    public static class Utils {

        /**
         * Pairs one leave-reason text with the string resource shown in its place.
         */
        private static class LeaveReasonsMapRecord {
            public final String mLeaveReason;
            public final int mResId;

            public LeaveReasonsMapRecord(@NonNull String leaveReason, int resId) {
                mLeaveReason = leaveReason;
                mResId = resId;
            }
        }

        /**
         * The twelve entries are scanned in array order, and the first match wins. Both "Dropped
         * by moderator" and "Conference dropped by moderator" point at the same resource, so users
         * see one message for either text.
         */
        private static final LeaveReasonsMapRecord[] LEAVE_REASON_MAP = {
                new LeaveReasonsMapRecord("Moderator left the conference", R.string.leave_reason_moderator_left_conference),
                new LeaveReasonsMapRecord("Moderator did not show up", R.string.leave_reason_moderator_did_not_show_up),
                new LeaveReasonsMapRecord("Conference calls count exceeded", R.string.leave_reason_conference_calls_count_exceeded),
                new LeaveReasonsMapRecord("Conference duration exceeded", R.string.leave_reason_conference_duration_exceeded),
                new LeaveReasonsMapRecord("Distributed conference ended", R.string.leave_reason_distributed_conference_ended),
                new LeaveReasonsMapRecord("Whitelist reject", R.string.leave_reason_white_list_reject),
                new LeaveReasonsMapRecord("Dropped by moderator", R.string.leave_reason_dropped_by_moderator),
                new LeaveReasonsMapRecord("Conference dropped by moderator", R.string.leave_reason_dropped_by_moderator),
                new LeaveReasonsMapRecord("Keepalive timeout", R.string.leave_reason_keep_alive_timeout),
                new LeaveReasonsMapRecord("Secured conference", R.string.leave_reason_secured_conference),
                new LeaveReasonsMapRecord("Incorrect password", R.string.leave_reason_incorrect_password),
                new LeaveReasonsMapRecord("Lobby reject", R.string.leave_reason_lobby_reject),
        };

        /**
         * Runs a linear scan of LEAVE_REASON_MAP using TextUtils.equalsIgnoreCase. Example: "Lobby
         * reject" returns the localized leave_reason_lobby_reject text. Any text without an entry
         * is passed through, which is why the result is nullable.
         */
        @Nullable
        public static String leaveReasonToUserFriendlyText(@NonNull Context context, @Nullable String leaveReason) {
            for (final LeaveReasonsMapRecord record : LEAVE_REASON_MAP) {
                if (TextUtils.equalsIgnoreCase(record.mLeaveReason, leaveReason)) {
                    // Context.getString resolves the resource for the context's current
                    // configuration, so the text follows the device language.
                    return context.getString(record.mResId);
                }
            }
            // When nothing matches, the caller gets the original text unchanged instead of an
            // empty or generic message.
            return leaveReason;
        }

    }

    /**
     * Translates chat-permission flags from the participant bit range (0x200 to 0x800) into the
     * low range (0x01 to 0x04).
     */
    public static class ChatRoleAttribute {

        private static final int PUBLIC_MESSAGE_TO_ALL = 0x01;
        private static final int PRIVATE_MESSAGE_TO_ALL = 0x02;
        private static final int PRIVATE_MESSAGE_TO_HOST = 0x04;

        /**
         * Each participant bit is exactly its low counterpart shifted left by 9; for example,
         * 0x200 >> 9 = 0x01.
         */
        private static final int PARTICIPANT_PUBLIC_MESSAGE_TO_ALL = 0x200;
        private static final int PARTICIPANT_PRIVATE_MESSAGE_TO_ALL = 0x400;
        private static final int PARTICIPANT_PRIVATE_MESSAGE_TO_HOST = 0x800;

        /**
         * Only the three participant bits are read, and every other input bit, including any low
         * bits already set, is discarded. Example: 0xA00 (0x800 | 0x200) returns 0x05, and 0x003
         * returns 0.
         */
        public static int normalizeAttr(int attr) {
            int result = 0;
            if ((attr & PARTICIPANT_PUBLIC_MESSAGE_TO_ALL) != 0) {
                result |= PUBLIC_MESSAGE_TO_ALL;
            }
            if ((attr & PARTICIPANT_PRIVATE_MESSAGE_TO_ALL) != 0) {
                result |= PRIVATE_MESSAGE_TO_ALL;
            }
            if ((attr & PARTICIPANT_PRIVATE_MESSAGE_TO_HOST) != 0) {
                result |= PRIVATE_MESSAGE_TO_HOST;
            }
            return result;
        }

    }

}

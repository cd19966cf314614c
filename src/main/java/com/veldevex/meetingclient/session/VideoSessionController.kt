/*
 * Keeps a snapshot of the current meeting client's video: a state, an action mask and the
 * properties below, all rebuilt by update() from JniMeetingClient.Instance.get(-1). Client
 * initialization, video state, stream and lock changes, and attendee actions each trigger
 * update(). attach() keeps the attendee listener on the latest client only. performAction()
 * accepts only actions present in the mask from the last update(), then rechecks the single stream
 * against the video controller before calling it. destroy() removes each listener that
 * initialize() and attach() added.
 */
package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniApi
import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniVideoController
import com.telvovia.meetingclient.jni.model.Session

/**
 * The meeting video over JniVideoController: the streams the client can show (bits of stream
 * types), the attendee on each, the stream lock and its timeout, whether the feed is on, the view
 * layout (JniApi.VIEW_LAYOUT_FLAG_*); lock and unlock a stream, page through the attendees shown.
 */
open class VideoSessionController : SessionController() {
    /**
     * The action values are distinct single bits, so actions can hold any mix of them and
     * performAction can test one with a bitwise and.
     */
    companion object {
        /** The JniVideoController states. */
        const val STATE_IDLE = 0
        const val STATE_ACTIVE = 1
        const val STATE_NOT_ALLOWED_BY_SUBSCRIPTION = 2
        const val STATE_NOT_ALLOWED_BY_BRIDGE = 3
        const val STATE_NOT_ENABLED = 4

        const val ACTION_LOCK_STREAM = 1
        const val ACTION_UNLOCK_STREAM = 2
        /** Moves the attendees shown by delta pages of pageSize. */
        const val ACTION_PAGE = 4

        /** Attendee.state bits. */
        const val ATTENDEE_STATE_LOCKED = 1
        /**
         * Both bits can be set together, as for the client's own attendee on a locked stream;
         * update() ors them.
         */
        const val ATTENDEE_STATE_CLIENT = 2
    }

    /**
     * An attendee shown on a stream: primaryIdentifier is the name, secondaryIdentifier the id of
     * the session shown; audio tells whether that session has audio; reaction is
     * JniApi.REACTION_TYPE_*; state ATTENDEE_STATE_* bits.
     */
    data class Attendee(
        val id: Long,
        val primaryIdentifier: String,
        val secondaryIdentifier: String,
        val audio: Boolean,
        val reaction: Int,
        val state: Int
    )

    /**
     * Arguments for performAction(): stream is a single stream-type bit, read by the lock actions;
     * pageSize and delta are read only by ACTION_PAGE.
     */
    class ActionParams(
        val stream: Int,
        val pageSize: Int,
        val delta: Int
    )

    /**
     * The accessibleStreams bits from the last update(); 0 when there is no client or video
     * controller.
     */
    var streams: Int = 0
        private set

    /**
     * By stream type.
     */
    var attendees: Map<Int, Attendee> = emptyMap()
        private set

    /**
     * True when at least one accessible, identified stream is locked.
     */
    var streamLocked: Boolean = false
        private set

    /**
     * Seconds after which the meeting releases the lock; 0 without one.
     */
    var streamLockTimeout: Int = 0
        private set

    /**
     * True only while the video state is STATE_ACTIVE.
     */
    var isFeedEnabled: Boolean = false
        private set

    var viewLayout: Int = JniApi.VIEW_LAYOUT_FLAG_NONE
        private set

    /**
     * The client the attendee listener is registered on, kept so that attach() and destroy() can
     * remove it again.
     */
    private var client: JniMeetingClient? = null

    private val clientListener = object : JniMeetingClient.ListenerImpl() {
        // A client that finishes initializing after initialize() is attached here.
        override fun onInitialized(client: JniMeetingClient) {
            attach(client)
        }
    }

    // Names, audio and reactions of the attendees shown change with their sessions.
    private val attendeeListener = object : JniAttendeeController.ListenerImpl() {
        override fun onAttendeeAction(session: Session, action: Int, mask: Int) {
            update()
        }
    }

    /**
     * Every video event rebuilds the whole snapshot, without reading the values the callback
     * passes.
     */
    private val videoListener = object : JniVideoController.ListenerImpl() {
        override fun onStateChanged(state: Int, flags: Int) {
            update()
        }

        override fun onStreamsUpdated(accessibleStreams: Int, availableStreams: Int) {
            update()
        }

        override fun onLockedSessionsUpdated() {
            update()
        }
    }

    override fun initialize() {
        JniMeetingClient.Instance.addListener(clientListener)
        JniMeetingClient.Instance.addVideoControllerListener(videoListener)
        // A client that already exists is attached now; one created later is attached by
        // clientListener.
        JniMeetingClient.Instance.get(-1)?.let { attach(it) }
        // Without a client this still publishes STATE_IDLE with no actions through
        // setStateAndActions.
        update()
    }

    override fun destroy() {
        JniMeetingClient.Instance.removeListener(clientListener)
        JniMeetingClient.Instance.removeVideoControllerListener(videoListener)
        // Uses the stored client, the one the attendee listener was added to, rather than
        // Instance.get(-1).
        client?.jniAttendeeController?.removeListener(attendeeListener)
        client = null
    }

    /**
     * Only an identified stream can be locked, only a locked one unlocked.
     */
    fun performAction(action: Int, params: ActionParams): Any? {
        // The controller is looked up afresh rather than through the stored client.
        val video = JniMeetingClient.Instance.get(-1)?.jniVideoController
        // actions is the mask from the last update() and covers all streams together, so a
        // per-stream check follows. A value combining several action bits passes this test if any
        // of them is allowed, but then reaches the else branch and returns false.
        if ((actions and action) == 0 || video == null) {
            return false
        }
        when (action) {
            ACTION_LOCK_STREAM -> {
                // Locking is refused for a stream that is not identified or is already locked,
                // even when ACTION_LOCK_STREAM is allowed because of another stream.
                if (!video.isStreamIdentified(params.stream) || video.isStreamLocked(params.stream)) {
                    return false
                }
                video.lockStream(params.stream)
            }
            ACTION_UNLOCK_STREAM -> {
                if (!video.isStreamLocked(params.stream)) {
                    return false
                }
                video.unlockStream(params.stream)
            }
            // Paging has no per-stream check; it only needs ACTION_PAGE in the mask, which
            // update() sets only while active.
            ACTION_PAGE -> video.pageAttendees(params.pageSize, params.delta)
            else -> return false
        }
        // performAction does not call update() itself; the properties change only on the next
        // listener event.
        return true
    }

    private fun attach(client: JniMeetingClient) {
        // The listener is taken off the previous client first, so repeated attach calls leave it
        // registered on the newest client only.
        this.client?.jniAttendeeController?.removeListener(attendeeListener)
        this.client = client
        client.jniAttendeeController.addListener(attendeeListener)
        update()
    }

    /**
     * Computes every value into locals, compares them with the current properties to get changed,
     * then assigns them and publishes.
     */
    private fun update() {
        val client = JniMeetingClient.Instance.get(-1)
        val video = client?.jniVideoController
        val state = video?.state ?: STATE_IDLE
        val streams = video?.accessibleStreams ?: 0
        val attendees = HashMap<Int, Attendee>()
        var lockedStreams = 0
        var unlockedStreams = 0
        // Each bit of accessibleStreams is one stream type. All 32 bits are tried; bit 31 gives
        // Int.MIN_VALUE, which is still a single-bit mask.
        for (bit in 0 until Int.SIZE_BITS) {
            val stream = 1 shl bit
            // With no client or controller, every bit is skipped, leaving streams 0, no attendees
            // and no locks.
            if (client == null || video == null || (streams and stream) == 0 || !video.isStreamIdentified(stream)) {
                continue
            }
            // The lock masks are filled before the attendee lookup, so a stream whose session has
            // no attendee still counts for the lock actions but gets no entry in attendees.
            // Example: streams 0b101, with stream 1 locked and shown by an attendee, and stream 4
            // unlocked with none. attendees then has only key 1, lockedStreams is 1 and
            // unlockedStreams is 4.
            val locked = video.isStreamLocked(stream)
            if (locked) {
                lockedStreams = lockedStreams or stream
            } else {
                unlockedStreams = unlockedStreams or stream
            }
            val sessionId = video.getStreamSessionId(stream)
            val attendee = client.jniAttendeeController.attendees.findAttendeeBySessionId(sessionId) ?: continue
            // This is the attendee's session with this id, so audio and reaction describe what the
            // stream shows, not another session of the same attendee.
            val session = attendee.getSessionAt(attendee.findSessionIndexBySessionId(sessionId))
            attendees[stream] = Attendee(
                attendee.id,
                attendee.name ?: "",
                sessionId.toString(),
                (session.baseAttributes.mMedia and JniApi.MEDIA_TYPE_AUDIO) != 0,
                session.baseAttributes.mReaction,
                (if (locked) ATTENDEE_STATE_LOCKED else 0) or
                    (if (client.jniSessionController.isClientAttendee(attendee)) ATTENDEE_STATE_CLIENT else 0)
            )
        }
        // Continuing that example while active: PAGE 4, LOCK 1 for stream 4 and UNLOCK 2 for
        // stream 1 give actions 7. UNLOCK is added even when the state is not active, so an
        // existing lock can still be released.
        var actions = 0
        if (state == STATE_ACTIVE) {
            actions = ACTION_PAGE
            if (unlockedStreams != 0) {
                actions = actions or ACTION_LOCK_STREAM
            }
        }
        if (lockedStreams != 0) {
            actions = actions or ACTION_UNLOCK_STREAM
        }
        val streamLocked = (lockedStreams != 0)
        // The timeout is read only while a stream is locked; otherwise it is 0.
        val streamLockTimeout = if (streamLocked) video?.streamLockTimeout ?: 0 else 0
        val isFeedEnabled = (state == STATE_ACTIVE)
        val viewLayout = video?.viewLayout ?: JniApi.VIEW_LAYOUT_FLAG_NONE
        // The comparison runs before assignment. Attendee is a data class, so attendees compares
        // by content, and a rebuilt map with equal entries counts as unchanged. A change in state
        // or actions alone is not part of changed.
        val changed = streams != this.streams || attendees != this.attendees ||
            streamLocked != this.streamLocked || streamLockTimeout != this.streamLockTimeout ||
            isFeedEnabled != this.isFeedEnabled || viewLayout != this.viewLayout
        this.streams = streams
        this.attendees = attendees
        this.streamLocked = streamLocked
        this.streamLockTimeout = streamLockTimeout
        this.isFeedEnabled = isFeedEnabled
        this.viewLayout = viewLayout
        setStateAndActions(state, actions, changed)
    }
}

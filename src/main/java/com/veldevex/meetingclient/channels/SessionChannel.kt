/*
 * Bridges the native meeting session to Flutter over one method channel, in both directions.
 * Twenty-one controller subclasses are built as anonymous objects; each overrides its callbacks to
 * turn controller fields into plain maps and push them to Dart with invokeMethod. Inbound calls go
 * through handleRequest, which maps a method name to a controller's performAction, using the
 * read*ActionParams helpers to build typed parameter objects from the call arguments. All
 * callbacks share the nullable methodChannel field, so doInitialize must assign it before anything
 * can reach Dart, and doDestroy clears it so later callbacks are dropped.
 */
package com.veldevex.meetingclient.channels

import com.veldevex.meetingclient.session.AttendeesSessionController
import com.veldevex.meetingclient.session.AttributesSessionController
import com.veldevex.meetingclient.session.AudioSessionController
import com.veldevex.meetingclient.session.BreakoutRoomSessionController
import com.veldevex.meetingclient.session.BroadcastSessionController
import com.veldevex.meetingclient.session.CameraSessionController
import com.veldevex.meetingclient.session.CastSessionController
import com.veldevex.meetingclient.session.ChatSessionController
import com.veldevex.meetingclient.session.ClientSessionController
import com.veldevex.meetingclient.session.GroupMuteSessionController
import com.veldevex.meetingclient.session.HoldSessionController
import com.veldevex.meetingclient.session.LockSessionController
import com.veldevex.meetingclient.session.MediaSessionController
import com.veldevex.meetingclient.session.MuteSessionController
import com.veldevex.meetingclient.session.QaSessionController
import com.veldevex.meetingclient.session.QuestionSessionController
import com.veldevex.meetingclient.session.RecordSessionController
import com.veldevex.meetingclient.session.ScreenSharingSessionController
import com.veldevex.meetingclient.session.SoftPhoneRecordSessionController
import com.veldevex.meetingclient.session.SpeakerSessionController
import com.veldevex.meetingclient.session.VideoSessionController
import com.veldevex.meetingclient.ui.activities.FlutterActivity
import com.telvovia.commonlib.utils.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class SessionChannel(flutterActivity: FlutterActivity) : Channel(flutterActivity) {
    companion object {
        /**
         * The Dart side must open a MethodChannel with exactly this name, or no calls pass in
         * either direction.
         */
        private const val CHANNEL = "com.telvovia.meetingclient/sessionChannel"
        private val LOGGER = Log.Logger(SessionChannel::class.java)
    }

    /**
     * Non-null only between doInitialize and doDestroy. Every callback below reads it through ?.
     * at call time, so events fired outside that window are silently discarded rather than
     * throwing.
     */
    private var methodChannel: MethodChannel? = null

    /**
     * Each controller is an anonymous subclass created in a property initializer. Its overrides
     * capture the outer methodChannel property itself rather than a copy, so they see the value
     * doInitialize or doDestroy sets later.
     */
    private val attendeesSessionController: AttendeesSessionController =
        object : AttendeesSessionController() {
            // The state and actions values come from the controller base class and are passed
            // straight to the codec. Dart receives them under the same two keys that most other
            // StateUpdated events use.
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(
                    "onAttendeesControllerStateUpdated",
                    mapOf(
                        "state" to state,
                        "actions" to actions
                    ))
            }

            // The Kotlin parameter isInLobby is sent under the key "inLobby", without the "is"
            // prefix.
            override fun onAttendeeJoined(attendee: String, isInLobby: Boolean) {
                methodChannel?.invokeMethod(
                    "onAttendeesControllerAttendeeJoined",
                    mapOf(
                        "attendee" to attendee,
                        "inLobby" to isInLobby
                    ))
            }

            override fun onAttendeeLeft(attendee: String) {
                methodChannel?.invokeMethod(
                    "onAttendeesControllerAttendeeLeft",
                    mapOf("attendee" to attendee))
            }

            override fun onAttendeeTalk(attendee: String) {
                methodChannel?.invokeMethod(
                    "onAttendeesControllerAttendeeTalk",
                    mapOf("attendee" to attendee))
            }

            override fun onAttendeeQuestion(attendee: String) {
                methodChannel?.invokeMethod(
                    "onAttendeesControllerAttendeeQuestion",
                    mapOf("attendee" to attendee))
            }
        }

    /**
     * The attributes controller only reports state. handleRequest has no perform route for it, so
     * attribute values are changed through the client controller's action parameters.
     */
    private val attributesSessionController: AttributesSessionController =
        object : AttributesSessionController() {
            override fun onStateUpdated() {
                // The attr-prefixed keys are the same names readClientActionParams reads back, so
                // Dart can echo a received attribute map into a client action without renaming
                // keys.
                methodChannel?.invokeMethod(
                    "onAttributesControllerStateUpdated",
                    mapOf(
                        "state" to state,
                        "actions" to actions,
                        "attrShowAttendees" to showAttendees,
                        "attrAnnounceAttendeesCount" to announceAttendeesCount,
                        "attrEntryExitTones" to entryExitTones,
                        "attrAskJobCode" to askJobCode,
                        "attrChat" to chat,
                        "attrChatPolicy" to chatPolicy,
                        "attrRecording" to recording,
                        "attrLobby" to lobby,
                        "attrStartWait" to startWait,
                        "attrStopWait" to stopWait,
                        "attrSubConference" to subConference,
                        "attrScreenSharing" to screenSharing,
                        "attrVideo" to video
                    )
                )
            }
        }

    /**
     * Audio events carry the usual state map, plus an argument-less error event.
     */
    private val audioSessionController: AudioSessionController =
        object : AudioSessionController() {
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(
                    "onAudioControllerStateUpdated",
                    mapOf(
                        "state" to state,
                        "actions" to actions
                    )
                )
            }

            override fun onMicrophoneAccessError() {
                // A null argument list is legal for invokeMethod, so Dart receives only the method
                // name.
                methodChannel?.invokeMethod("onAudioControllerMicrophoneAccessError", null)
            }
        }

    /**
     * Rooms are SessionBreakoutRoom objects, which the standard codec cannot encode. This subclass
     * adds two private helpers that flatten them before sending.
     */
    private val breakoutRoomSessionController: BreakoutRoomSessionController =
        object : BreakoutRoomSessionController() {
            // Only three room fields cross to Dart. Any other properties SessionBreakoutRoom may
            // have are not sent.
            private fun serializeRoom(room: SessionBreakoutRoom): Map<String, Any?> {
                return mapOf(
                    "roomNumber" to room.roomNumber,
                    "timeoutAt" to room.timeoutAt,
                    "customName" to room.customName
                )
            }

            // Order is kept and an empty room list becomes an empty list, not null. For example,
            // two rooms numbered 1 and 2 arrive as a list of two maps in that order.
            private fun serializeRooms(rooms: List<SessionBreakoutRoom>): List<Any?> {
                val list = ArrayList<Any?>()

                for (room in rooms) {
                    list.add(serializeRoom(room))
                }

                return list
            }

            // The serialized rooms list travels with state and actions, so each room change
            // resends the full list rather than a delta.
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(
                    "onBreakoutRoomControllerStateUpdated",
                    mapOf(
                        "state" to state,
                        "actions" to actions,
                        "rooms" to serializeRooms(rooms)
                    )
                )
            }
        }

    private val broadcastSessionController: BroadcastSessionController =
        object : BroadcastSessionController() {
            override fun onStateUpdated() {
                // Both URLs and the playback duration and position are sent on every state update,
                // alongside state and actions.
                methodChannel?.invokeMethod(
                    "onBroadcastControllerStateUpdated",
                    mapOf(
                        "state" to state,
                        "actions" to actions,
                        "audioUrl" to audioUrl,
                        "screenSharingUrl" to screenSharingUrl,
                        "duration" to duration,
                        "position" to position
                    )
                )
            }
        }

    private val cameraSessionController: CameraSessionController =
        object : CameraSessionController() {
            override fun onStateUpdated() {
                // Besides state and actions, the camera update adds only the facing value, passed
                // through unchanged.
                methodChannel?.invokeMethod(
                    "onCameraControllerStateUpdated",
                    mapOf(
                        "state" to state,
                        "actions" to actions,
                        "facing" to facing
                    )
                )
            }
        }

    /**
     * Cast, group mute, hold, lock, QA, question, record and speaker send only state and actions.
     * Their perform routes take an action number and no parameter object.
     */
    private val castSessionController: CastSessionController =
        object : CastSessionController() {
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(
                    "onCastControllerStateUpdated",
                    mapOf(
                        "state" to state,
                        "actions" to actions
                    )
                )
            }
        }

    private val chatSessionController: ChatSessionController =
        object : ChatSessionController() {
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(
                    "onChatControllerStateUpdated",
                    mapOf(
                        "state" to state,
                        "actions" to actions
                    )
                )
            }

            // The message id is a Long and is sent as a string, while recipientId and time stay
            // numeric. Dart must parse id back if it needs a number.
            override fun onMessageReceived(
                id: Long,
                privacyFlag: Boolean,
                recipientId: Long,
                recipientSubscriptionId: String,
                recipientName: String,
                text: String,
                time: Long
            ) {
                methodChannel?.invokeMethod(
                    "onChatControllerMessageReceived",
                    mapOf(
                        "id" to id.toString(),
                        "privacyFlag" to privacyFlag,
                        "recipientId" to recipientId,
                        "recipientSubscriptionId" to recipientSubscriptionId,
                        "recipientName" to recipientName,
                        "text" to text,
                        "time" to time
                    ))
            }
        }

    /**
     * Every client update sends the full set of fields, not only the ones that changed.
     */
    private val clientSessionController: ClientSessionController =
        object : ClientSessionController() {
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(
                    "onClientControllerStateUpdated",
                    mapOf(
                        "state" to state,
                        "actions" to actions,
                        "role" to role,
                        "conferenceId" to conferenceId.toString(),
                        "sessionId" to sessionId.toString(),
                        "attendeeId" to attendeeId.toString(),
                        "subConference" to subConference,
                        "pin" to pin,
                        "reaction" to reaction,
                        "flags" to flags,
                        "timeLimitDuration" to timeLimitDuration,
                        "timeLimitTimeLeft" to timeLimitTimeLeft
                    )
                )
            }

            // Dart listens for "onClientControllerDisconnect", not a name ending in
            // "Disconnected". The flag is sent as "meaningfulMeeting".
            override fun onDisconnected(
                reason: Int,
                bridgeReason: String,
                isMeaningfulMeeting: Boolean
            ) {
                methodChannel?.invokeMethod(
                    "onClientControllerDisconnect",
                    mapOf(
                        "reason" to reason,
                        "bridgeReason" to bridgeReason,
                        "meaningfulMeeting" to isMeaningfulMeeting
                    )
                )
            }

            // The warning text is sent under the key "message", not "text".
            override fun onRecordingWarning(text: String) {
                methodChannel?.invokeMethod(
                    "onClientControllerRecordingWarning",
                    mapOf("message" to text)
                )
            }

            override fun onRecordingFailure(text: String) {
                methodChannel?.invokeMethod(
                    "onClientControllerRecordingFailure",
                    mapOf("message" to text)
                )
            }

            // Soft-phone recording warnings use the same method name and key as
            // onRecordingWarning. Dart therefore receives both kinds of warning identically and
            // cannot tell their source from the message.
            override fun onSoftPhoneRecordingWarning(text: String) {
                methodChannel?.invokeMethod(
                    "onClientControllerRecordingWarning",
                    mapOf("message" to text)
                )
            }

            // This is likewise sent as onClientControllerRecordingFailure, identical to the plain
            // recording failure above.
            override fun onSoftPhoneRecordingFailure(text: String) {
                methodChannel?.invokeMethod(
                    "onClientControllerRecordingFailure",
                    mapOf("message" to text)
                )
            }

            override fun onWaitingAttendeesTimeout() {
                // This callback has no payload, so null is passed as the arguments.
                methodChannel?.invokeMethod("onClientControllerWaitingAttendeesTimeout", null)
            }

            // resubmissionAllowed tells Dart whether another password may be tried. The password
            // itself is later sent inbound under the "password" key of readClientActionParams.
            override fun onPasswordRequired(resubmissionAllowed: Boolean) {
                methodChannel?.invokeMethod(
                    "onClientControllerPasswordRequired",
                    mapOf("resubmissionAllowed" to resubmissionAllowed)
                )
            }

            // Lobby admit and reject are signalled as bare method names with no arguments.
            override fun onLobbyAdmit() {
                methodChannel?.invokeMethod("onClientControllerLobbyAdmit", null)
            }

            override fun onLobbyReject() {
                methodChannel?.invokeMethod("onClientControllerLobbyReject", null)
            }
        }

    private val groupMuteSessionController: GroupMuteSessionController =
        object : GroupMuteSessionController() {
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(
                    "onGroupMuteControllerStateUpdated",
                    mapOf(
                        "state" to state,
                        "actions" to actions
                    )
                )
            }
        }

    private val holdSessionController: HoldSessionController =
        object : HoldSessionController() {
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(
                    "onHoldControllerStateUpdated",
                    mapOf(
                        "state" to state,
                        "actions" to actions
                    )
                )
            }
        }

    private val lockSessionController: LockSessionController =
        object : LockSessionController() {
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(
                    "onLockControllerStateUpdated",
                    mapOf(
                        "state" to state,
                        "actions" to actions
                    )
                )
            }
        }

    /**
     * The media controller is output-only like attributes: its state carries a media field, but
     * handleRequest has no perform route for it.
     */
    private val mediaSessionController: MediaSessionController =
        object : MediaSessionController() {
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(
                    "onMediaControllerStateUpdated",
                    mapOf(
                        "state" to state,
                        "actions" to actions,
                        "media" to media
                    )
                )
            }
        }

    /**
     * Mute is the one state-only controller with an extra event. onUnmuteRequested asks Dart to
     * react without carrying any data.
     */
    private val muteSessionController: MuteSessionController =
        object : MuteSessionController() {
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(
                    "onMuteControllerStateUpdated",
                    mapOf(
                        "state" to state,
                        "actions" to actions
                    )
                )
            }

            override fun onUnmuteRequested() {
                methodChannel?.invokeMethod("onMuteControllerUnmuteRequested", null)
            }
        }

    private val qaSessionController: QaSessionController =
        object : QaSessionController() {
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(
                    "onQaControllerStateUpdated",
                    mapOf(
                        "state" to state,
                        "actions" to actions
                    )
                )
            }
        }

    private val questionSessionController: QuestionSessionController =
        object : QuestionSessionController() {
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(
                    "onQuestionControllerStateUpdated",
                    mapOf(
                        "state" to state,
                        "actions" to actions
                    )
                )
            }
        }

    private val recordSessionController: RecordSessionController =
        object : RecordSessionController() {
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(
                    "onRecordControllerStateUpdated",
                    mapOf(
                        "state" to state,
                        "actions" to actions
                    )
                )
            }
        }

    /**
     * Boolean getters named isWhiteboardModeActive, isWhiteboardCollaborationEnabled and
     * isWhiteboardPainterAvailable are sent without the "is" prefix and under shorter keys. Dart
     * must use the key names shown here.
     */
    private val screenSharingSessionController: ScreenSharingSessionController =
        object : ScreenSharingSessionController() {
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(
                    "onScreenSharingControllerStateUpdated",
                    mapOf(
                        "state" to state,
                        "actions" to actions,
                        "whiteboardMode" to isWhiteboardModeActive,
                        "whiteboardCollaboration" to isWhiteboardCollaborationEnabled,
                        "whiteboardPainterAvailable" to isWhiteboardPainterAvailable,
                        "whiteboardPainterMode" to whiteboardPainterMode,
                        "whiteboardPenColor" to whiteboardPenColor,
                        "prompt" to prompt
                    ))
            }
        }

    /**
     * Soft-phone recording reports only state and actions, but its perform route takes a parameter
     * object built by readSoftPhoneRecordActionParams.
     */
    private val softPhoneRecordSessionController: SoftPhoneRecordSessionController =
        object : SoftPhoneRecordSessionController() {
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(
                    "onSoftPhoneRecordControllerStateUpdated",
                    mapOf(
                        "state" to state,
                        "actions" to actions
                    )
                )
            }
        }

    private val speakerSessionController: SpeakerSessionController =
        object : SpeakerSessionController() {
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(
                    "onSpeakerControllerStateUpdated",
                    mapOf(
                        "state" to state,
                        "actions" to actions
                    )
                )
            }
        }

    /**
     * Attendee objects are flattened to maps by the two helpers below before sending. streams and
     * viewLayout are passed as they are.
     */
    private val videoSessionController: VideoSessionController =
        object : VideoSessionController() {
            // Six attendee fields are copied into a map whose keys match the property names, so
            // Dart sees "id", "state" and so on, one map per attendee.
            fun serializeAttendee(attendee: Attendee): Map<String, Any?> {
                return mapOf(
                    "id" to attendee.id,
                    "primaryIdentifier" to attendee.primaryIdentifier,
                    "secondaryIdentifier" to attendee.secondaryIdentifier,
                    "audio" to attendee.audio,
                    "reaction" to attendee.reaction,
                    "state" to attendee.state,
                )
            }

            // The Int keys of the input map are kept unchanged, so Dart receives a map from int to
            // attendee map. An empty input gives an empty map, not null.
            fun serializeAttendees(attendees: Map<Int, Attendee>): Map<Int, Any?> {
                val map = mutableMapOf<Int, Any?>()

                for ((key, value) in attendees) {
                    map[key] = serializeAttendee(value)
                }

                return map
            }

            // feedEnabled comes from isFeedEnabled. The attendees map is rebuilt from scratch on
            // each update.
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(
                    "onVideoControllerStateUpdated",
                    mapOf(
                        "state" to state,
                        "actions" to actions,
                        "streams" to streams,
                        "attendees" to serializeAttendees(attendees),
                        "streamLocked" to streamLocked,
                        "streamLockTimeout" to streamLockTimeout,
                        "feedEnabled" to isFeedEnabled,
                        "viewLayout" to viewLayout
                    )
                )
            }
        }

    /**
     * Wires up the channel first and only then initializes the controllers. If a controller
     * reports state during initialize(), methodChannel is already set and the event reaches Dart
     * instead of being dropped.
     */
    override fun doInitialize(flutterEngine: FlutterEngine) {
        methodChannel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
                .apply {
                    // An exception from parsing arguments or from an action is caught here and
                    // logged with the method name. It does not propagate into Flutter's message
                    // dispatch; the call is answered with an error.
                    setMethodCallHandler { call, result ->
                        try {
                            // handleRequest replies through result itself. The catch below is only
                            // reached when it throws before a reply was sent.
                            handleRequest(call, result)
                        } catch (e: Exception) {
                            // call.method is logged with an empty-string fallback, so the log line
                            // is written even when the name is absent.
                            LOGGER.e("Failed to process flutter request [${call.method ?: ""}]: $e")
                            // The Dart future completes with a PlatformException whose code is
                            // "error" and whose message is the exception text, with no details.
                            result.error("error", e.toString(), null)
                        }
                    }
                }

        // Controllers are initialized in the same order as they are declared and destroyed in
        // doDestroy.
        attendeesSessionController.initialize()
        attributesSessionController.initialize()
        audioSessionController.initialize()
        breakoutRoomSessionController.initialize()
        broadcastSessionController.initialize()
        cameraSessionController.initialize()
        castSessionController.initialize()
        chatSessionController.initialize()
        clientSessionController.initialize()
        groupMuteSessionController.initialize()
        holdSessionController.initialize()
        lockSessionController.initialize()
        mediaSessionController.initialize()
        muteSessionController.initialize()
        qaSessionController.initialize()
        questionSessionController.initialize()
        recordSessionController.initialize()
        screenSharingSessionController.initialize()
        softPhoneRecordSessionController.initialize()
        speakerSessionController.initialize()
        videoSessionController.initialize()
    }

    override fun doDestroy() {
        // Clearing the channel first means any callback fired while the controllers below are
        // being destroyed finds null and sends nothing to Dart.
        methodChannel = null

        // Each controller is destroyed in declaration order. The same instances stay in their val
        // fields, so a later doInitialize would call initialize() on these same objects again.
        attendeesSessionController.destroy()
        attributesSessionController.destroy()
        audioSessionController.destroy()
        breakoutRoomSessionController.destroy()
        broadcastSessionController.destroy()
        cameraSessionController.destroy()
        castSessionController.destroy()
        chatSessionController.destroy()
        clientSessionController.destroy()
        groupMuteSessionController.destroy()
        holdSessionController.destroy()
        lockSessionController.destroy()
        mediaSessionController.destroy()
        muteSessionController.destroy()
        qaSessionController.destroy()
        questionSessionController.destroy()
        recordSessionController.destroy()
        screenSharingSessionController.destroy()
        softPhoneRecordSessionController.destroy()
        speakerSessionController.destroy()
        videoSessionController.destroy()
    }

    /**
     * Both parameters are nullable, and every reply goes through result?., so a null result makes
     * the dispatch run without answering. Exceptions from argument parsing or performAction are
     * not caught here; they propagate to the handler set in doInitialize.
     */
    private fun handleRequest(method: MethodCall?, result: MethodChannel.Result?) {
        // A null call cannot be routed, so it is answered as not implemented before anything is
        // logged.
        if (method == null) {
            result?.notImplemented()
            return
        }

        // The inbound method name is logged only when verbose logging is on and Log allows the
        // debug level.
        if (verboseLogging && Log.isLoggingAllowed(android.util.Log.DEBUG)) {
            LOGGER.i("Inbound msg: ${method.method}")
        }

        // Each perform route reads the action number from the "action" argument and sends whatever
        // performAction returns as the success value, so that value must be encodable by the
        // standard codec. Attributes and media have no route, and any unknown name falls to
        // notImplemented. Example: a call named "performHoldControllerAction" with action 2 runs
        // holdSessionController.performAction(2) and replies with its result.
        when (method.method) {
            "requestState" -> result?.success(handleRequestStateMethod(method))
            "performAttendeesControllerAction" -> result?.success(
                attendeesSessionController.performAction(
                    readIntArgument(method, "action"),
                    readAttendeesActionParams(method)
                )
            )
            "performAudioControllerAction" -> result?.success(
                audioSessionController.performAction(
                    readIntArgument(method, "action"),
                    readAudioActionParams(method)
                )
            )
            "performBreakoutRoomControllerAction" -> result?.success(
                breakoutRoomSessionController.performAction(
                    readIntArgument(method, "action"),
                    readBreakoutRoomActionParams(method)
                )
            )
            "performBroadcastControllerAction" -> result?.success(
                broadcastSessionController.performAction(
                    readIntArgument(method, "action"),
                    readBroadcastActionParams(method)
                )
            )
            "performCameraControllerAction" -> result?.success(
                cameraSessionController.performAction(
                    readIntArgument(method, "action"),
                    readCameraSessionActionParams(method)
                )
            )
            "performCastControllerAction" -> result?.success(
                castSessionController.performAction(readIntArgument(method, "action"))
            )
            "performChatControllerAction" -> result?.success(
                chatSessionController.performAction(
                    readIntArgument(method, "action"),
                    readChatActionParams(method)
                )
            )
            "performClientControllerAction" -> result?.success(
                clientSessionController.performAction(
                    readIntArgument(method, "action"),
                    readClientActionParams(method)
                )
            )
            "performGroupMuteControllerAction" -> result?.success(
                groupMuteSessionController.performAction(readIntArgument(method, "action"))
            )
            "performHoldControllerAction" -> result?.success(
                holdSessionController.performAction(readIntArgument(method, "action"))
            )
            "performLockControllerAction" -> result?.success(
                lockSessionController.performAction(readIntArgument(method, "action"))
            )
            "performMuteControllerAction" -> result?.success(
                muteSessionController.performAction(readIntArgument(method, "action"))
            )
            "performQaControllerAction" -> result?.success(
                qaSessionController.performAction(readIntArgument(method, "action"))
            )
            "performQuestionControllerAction" -> result?.success(
                questionSessionController.performAction(
                    readIntArgument(method, "action")
                )
            )
            "performRecordControllerAction" -> result?.success(
                recordSessionController.performAction(readIntArgument(method, "action"))
            )
            "performScreenSharingControllerAction" -> result?.success(
                screenSharingSessionController.performAction(
                    readIntArgument(method, "action"),
                    readScreenSharingActionParams(method)
                )
            )
            "performSoftPhoneRecordControllerAction" -> result?.success(
                softPhoneRecordSessionController.performAction(
                    readIntArgument(method, "action"),
                    readSoftPhoneRecordActionParams(method)
                )
            )
            "performSpeakerControllerAction" -> result?.success(
                speakerSessionController.performAction(readIntArgument(method, "action"))
            )
            "performVideoControllerAction" -> result?.success(
                videoSessionController.performAction(
                    readIntArgument(method, "action"),
                    readVideoActionParams(method)
                )
            )
            else -> result?.notImplemented()
        }
    }

    // Pushes the current state of every controller to the Flutter side.
    private fun handleRequestStateMethod(method: MethodCall): Any? {
        // Each call below runs the same override that real state changes trigger, so Dart receives
        // ordinary onXxxStateUpdated calls, one per controller. If methodChannel is null, these
        // pushes are skipped.
        attendeesSessionController.onStateUpdated()
        attributesSessionController.onStateUpdated()
        audioSessionController.onStateUpdated()
        breakoutRoomSessionController.onStateUpdated()
        broadcastSessionController.onStateUpdated()
        cameraSessionController.onStateUpdated()
        castSessionController.onStateUpdated()
        chatSessionController.onStateUpdated()
        clientSessionController.onStateUpdated()
        groupMuteSessionController.onStateUpdated()
        holdSessionController.onStateUpdated()
        lockSessionController.onStateUpdated()
        mediaSessionController.onStateUpdated()
        muteSessionController.onStateUpdated()
        qaSessionController.onStateUpdated()
        questionSessionController.onStateUpdated()
        recordSessionController.onStateUpdated()
        screenSharingSessionController.onStateUpdated()
        softPhoneRecordSessionController.onStateUpdated()
        speakerSessionController.onStateUpdated()
        videoSessionController.onStateUpdated()
        // The reply to requestState is an empty success. The actual state arrives only through the
        // separate invokeMethod calls issued just before this return.
        return null
    }

    /**
     * All thirteen arguments are read on every attendees action, whichever action number was sent.
     * The order must match the ActionParams constructor's parameter order, since they are
     * positional.
     */
    private fun readAttendeesActionParams(method: MethodCall): AttendeesSessionController.ActionParams {
        try {
            return AttendeesSessionController.ActionParams(
                readStringArgument(method, "providerTag"),
                readIntArgument(method, "providerSource"),
                readIntArgument(method, "firstIndex"),
                readIntArgument(method, "lastIndex"),
                readIntArgument(method, "filter"),
                readStringArgument(method, "textFilter"),
                readIntArgument(method, "reactionFilter"),
                readIntArrayArgument(method, "subConferenceFilter"),
                readLongArgument(method, "attendeeId"),
                readIntArgument(method, "attendeeAction"),
                readStringArgument(method, "customName"),
                readIntArgument(method, "subConferenceNumber"),
                readIntArgument(method, "role")
            )
        } catch (e: Exception) {
            // The failure is logged here with its stack trace and then rethrown. The handler in
            // doInitialize logs it again and answers with an error, so a single bad argument
            // produces two log lines.
            LOGGER.e("Failed to parse attendees action params", e)
            throw e
        }
    }

    /**
     * Only a "dtmf" string is read. Every audio action, including ones that do not send tones,
     * goes through this read.
     */
    private fun readAudioActionParams(method: MethodCall): AudioSessionController.ActionParams {
        try {
            return AudioSessionController.ActionParams(
                readStringArgument(method, "dtmf")
            )
        } catch (e: Exception) {
            LOGGER.e("Failed to parse audio action params", e)
            throw e
        }
    }

    /**
     * attendeeId is read as a single Long and attendeeIds as a Long array, so single-attendee and
     * bulk breakout actions share one parameter object.
     */
    private fun readBreakoutRoomActionParams(method: MethodCall): BreakoutRoomSessionController.ActionParams {
        try {
            return BreakoutRoomSessionController.ActionParams(
                readIntArgument(method, "roomCount"),
                readLongArgument(method, "attendeeId"),
                readLongArrayArgument(method, "attendeeIds"),
                readIntArgument(method, "roomNumber"),
                readBoolArgument(method, "allowSwitchingRooms"),
                readIntArgument(method, "timerSeconds"),
                readBoolArgument(method, "randomlyAssignAttendees"),
                readStringArgument(method, "customName")
            )
        } catch (e: Exception) {
            LOGGER.e("Failed to parse breakout room action params", e)
            throw e
        }
    }

    /**
     * The broadcast parameters combine a source URL, a screen-sharing flag, a password and a seek
     * position, all read on each call.
     */
    private fun readBroadcastActionParams(method: MethodCall): BroadcastSessionController.ActionParams {
        try {
            return BroadcastSessionController.ActionParams(
                readStringArgument(method, "url"),
                readBoolArgument(method, "screenSharing"),
                readStringArgument(method, "password"),
                readIntArgument(method, "position")
            )
        } catch (e: Exception) {
            LOGGER.e("Failed to parse broadcast action params", e)
            throw e
        }
    }

    /**
     * The asset flag is read from the key "virtualBackgroundBundleAsset", while
     * readClientActionParams reads its counterpart from "virtualBackgroundAsset". Dart must use
     * the name that matches each route.
     */
    private fun readCameraSessionActionParams(method: MethodCall): CameraSessionController.ActionParams {
        try {
            return CameraSessionController.ActionParams(
                readIntArgument(method, "virtualBackgroundType"),
                readStringArgument(method, "virtualBackgroundFile"),
                readBoolArgument(method, "virtualBackgroundBundleAsset")
            )
        } catch (e: Exception) {
            LOGGER.e("Failed to parse camera session action params", e)
            throw e
        }
    }

    /**
     * The chat parameters hold the message text and a numeric recipientId. That id is read as a
     * Long here, even though incoming message ids are sent out as strings.
     */
    private fun readChatActionParams(method: MethodCall): ChatSessionController.ActionParams {
        try {
            return ChatSessionController.ActionParams(
                readStringArgument(method, "text"),
                readLongArgument(method, "recipientId")
            )
        } catch (e: Exception) {
            LOGGER.e("Failed to parse chat action params", e)
            throw e
        }
    }

    /**
     * Builds the client action from 43 positional arguments, so the order here must follow the
     * constructor exactly. The attr keys are read in a different order from the attributes state
     * map: attrScreenSharing and attrVideo come before attrStartWait.
     */
    private fun readClientActionParams(method: MethodCall): ClientSessionController.ActionParams {
        try {
            // The first sixteen values and endMeeting use the plain readers, while the attr,
            // setting and virtual background values use the readOptional variants.
            return ClientSessionController.ActionParams(
                readStringArgument(method, "appName"),
                readStringArgument(method, "token"),
                readStringArgument(method, "phoneNumber"),
                readStringArgument(method, "callbackPhoneNumber"),
                readStringArgument(method, "accessCode"),
                readStringArgument(method, "pin"),
                readStringArgument(method, "sbcUrl"),
                readStringArgument(method, "gatewayUrl"),
                readBoolArgument(method, "chatEnabled"),
                readBoolArgument(method, "audioRequired"),
                readBoolArgument(method, "microphoneRequired"),
                readBoolArgument(method, "cameraRequired"),
                readBoolArgument(method, "phoneMode"),
                readStringArgument(method, "password"),
                readIntArgument(method, "reaction"),
                readIntArgument(method, "durationCountUpMode"),
                readOptionalBoolArgument(method, "attrShowAttendees"),
                readOptionalBoolArgument(method, "attrAnnounceAttendeesCount"),
                readOptionalBoolArgument(method, "attrEntryExitTones"),
                readOptionalBoolArgument(method, "attrAskJobCode"),
                readOptionalIntArgument(method, "attrChat"),
                readOptionalIntArgument(method, "attrChatPolicy"),
                readOptionalIntArgument(method, "attrRecording"),
                readOptionalIntArgument(method, "attrLobby"),
                readOptionalIntArgument(method, "attrScreenSharing"),
                readOptionalIntArgument(method, "attrVideo"),
                readOptionalIntArgument(method, "attrStartWait"),
                readOptionalIntArgument(method, "attrStopWait"),
                readOptionalIntArgument(method, "attrSubConference"),
                readOptionalStringArgument(method, "settingAttendeeName"),
                readOptionalStringArgument(method, "settingAttendeeEmail"),
                readOptionalIntArgument(method, "settingProducts"),
                readOptionalBoolArgument(method, "settingScreenSharing"),
                readOptionalBoolArgument(method, "settingVideo"),
                readOptionalIntArgument(method, "settingCameraQuality"),
                readOptionalBoolArgument(method, "settingNs"),
                readOptionalBoolArgument(method, "settingAgc"),
                readOptionalIntArgument(method, "settingEc"),
                readOptionalIntArgument(method, "settingBluetoothProfile"),
                readBoolArgument(method, "endMeeting"),
                readOptionalIntArgument(method, "virtualBackgroundType"),
                readOptionalStringArgument(method, "virtualBackgroundFile"),
                readOptionalBoolArgument(method, "virtualBackgroundAsset")
            )
        } catch (e: Exception) {
            LOGGER.e("Failed to parse client action params", e)
            throw e
        }
    }

    /**
     * All nine whiteboard and pointer values are read for each screen-sharing action. pointerX and
     * pointerY are read as Int, so any fractional coordinate must be rounded on the Dart side
     * before sending.
     */
    private fun readScreenSharingActionParams(method: MethodCall): ScreenSharingSessionController.ActionParams {
        try {
            return ScreenSharingSessionController.ActionParams(
                readIntArgument(method, "screenSharingMode"),
                readIntArgument(method, "whiteboardWidth"),
                readIntArgument(method, "whiteboardHeight"),
                readIntArgument(method, "painterMode"),
                readIntArgument(method, "penColor"),
                readIntArgument(method, "pointerX"),
                readIntArgument(method, "pointerY"),
                readBoolArgument(method, "clearClientDrawingOnly"),
                readBoolArgument(method, "removeClientArrowsOnly")
            )
        } catch (e: Exception) {
            LOGGER.e("Failed to parse screen sharing action params", e)
            throw e
        }
    }

    /**
     * The soft-phone record parameters identify the call and the party by three strings: callId,
     * phoneNumber and name.
     */
    private fun readSoftPhoneRecordActionParams(method: MethodCall): SoftPhoneRecordSessionController.ActionParams {
        try {
            return SoftPhoneRecordSessionController.ActionParams(
                readStringArgument(method, "callId"),
                readStringArgument(method, "phoneNumber"),
                readStringArgument(method, "name")
            )
        } catch (e: Exception) {
            LOGGER.e("Failed to parse soft phone record action params", e)
            throw e
        }
    }

    /**
     * The video parameters are three Ints: the target stream, the page size and a delta, read on
     * every video action whichever one is chosen.
     */
    private fun readVideoActionParams(method: MethodCall): VideoSessionController.ActionParams {
        try {
            return VideoSessionController.ActionParams(
                readIntArgument(method, "stream"),
                readIntArgument(method, "pageSize"),
                readIntArgument(method, "delta")
            )
        } catch (e: Exception) {
            LOGGER.e("Failed to parse video action params", e)
            throw e
        }
    }
}

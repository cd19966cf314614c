/*
 * Stand-in: the native meeting client, over the in-memory MeetingModel.
 */
package com.telvovia.meetingclient.stubs;

import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniMeetingParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(JniMeetingClient.class)
public class ShadowJniMeetingClient {

    @RealObject
    private JniMeetingClient mRealClient;

    @Implementation
    protected long jniCreate(final int type) {
        return MeetingModel.create(mRealClient);
    }

    @Implementation
    protected void jniDestroy(final long clientPtr) {
        MeetingModel.destroy(clientPtr);
    }

    @Implementation
    protected void jniConnect(final long clientPtr, final JniMeetingParams params) {
        final MeetingModel.Party party = MeetingModel.party(clientPtr);
        if (party != null) {
            MeetingModel.connect(party, params);
        }
    }

    @Implementation
    protected void jniDisconnect(final long clientPtr) {
        final MeetingModel.Party party = MeetingModel.party(clientPtr);
        if (party != null) {
            MeetingModel.disconnect(party);
        }
    }
}

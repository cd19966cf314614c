/*
 * Checks JniApi's role-attribute parsing and normalizing, the shift of chat-role bits, and the
 * mapping from leave reasons to user text.
 */
package com.telvovia.meetingclient.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JniApiTest {

    @Test
    public void roleStringsParseToCanonicalMasks() {
        // Letter strings map to one canonical mask each; uppercase "PL" and null both give
        // ATTR_OFF.
        assertEquals(JniApi.RoleAttribute.ATTR_LISTENER, JniApi.RoleAttribute.parseAttr("lph"));
        assertEquals(JniApi.RoleAttribute.ATTR_HOST, JniApi.RoleAttribute.parseAttr("hl"));
        assertEquals(JniApi.RoleAttribute.ATTR_TEAM, JniApi.RoleAttribute.parseAttr(JniApi.RoleAttribute.ATTR_STRING_TEAM));
        assertEquals(JniApi.RoleAttribute.ATTR_OFF, JniApi.RoleAttribute.parseAttr("PL"));
        assertEquals(JniApi.RoleAttribute.ATTR_OFF, JniApi.RoleAttribute.parseAttr(null));
        // normalizeAttr maps a raw mask to a canonical one; the test expects 11 to give
        // ATTR_PARTICIPANT and 6 to give ATTR_OFF.
        assertEquals(JniApi.RoleAttribute.ATTR_PARTICIPANT, JniApi.RoleAttribute.normalizeAttr(11));
        assertEquals(JniApi.RoleAttribute.ATTR_OFF, JniApi.RoleAttribute.normalizeAttr(6));
    }

    @Test
    public void chatRoleBitsMoveDownToTheLowBits() {
        // 0x600 is 3 shifted left by 9 and comes out as 3. In 0x807, only 0x800 is kept and
        // shifted down to 4. The low bits 0x07 alone give 0.
        assertEquals(0x03, JniApi.ChatRoleAttribute.normalizeAttr(0x600));
        assertEquals(0x04, JniApi.ChatRoleAttribute.normalizeAttr(0x800 | 0x07));
        assertEquals(0, JniApi.ChatRoleAttribute.normalizeAttr(0x07));
    }

    @Test
    public void leaveReasonsBecomeTheUsersText() {
        final Context context = RuntimeEnvironment.getApplication();
        // A known reason gives a string resource and another known one a fixed English sentence.
        // An unknown reason is returned unchanged, and null stays null.
        assertEquals(context.getString(com.telvovia.meetingclient.R.string.leave_reason_lobby_reject),
                JniApi.Utils.leaveReasonToUserFriendlyText(context, "LOBBY reject"));
        assertEquals("The moderator removed you from the meeting.",
                JniApi.Utils.leaveReasonToUserFriendlyText(context, "Conference dropped by moderator"));
        assertEquals("Network down", JniApi.Utils.leaveReasonToUserFriendlyText(context, "Network down"));
        assertNull(JniApi.Utils.leaveReasonToUserFriendlyText(context, null));
    }
}

/*
 * Tests PYCmdMsg in two ways. One sends it from alice to bob through RongCoreClient and ImServer,
 * with the app running, and checks the decoded content and sender. The other writes it to a Parcel
 * and reads it back through CREATOR, covering user info, mention info and destruct settings.
 */
package com.fendalor.paiyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import io.rong.imlib.ImServer;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PYCmdMsgTest {

    @Test
    public void sentMessageArrivesDecodedAtTheOtherMember() throws Exception {
        // Clears the shared ImServer singleton so that members and messages from earlier tests are
        // not seen.
        ImServer.get().reset();
        AppHost host = new AppHost();
        RongCoreClient.getInstance().connect("alice");
        ImServer.Member bob = ImServer.get().connect("bob");
        PYCmdMsg sent = PYCmdMsg.obtain("joinSpeak", "{\"seat\":2}");
        sent.setUserInfo(new UserInfo("alice", "Alice", "http://127.0.0.1/a.png"));
        RongCoreClient.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, "bob", sent, null, null, null);

        // Waits up to 5000 ms for a message with PYCmdMsg's tag to reach bob.
        Message message = bob.takeMessage(PYCmdMsg.TAG, 5000);
        PYCmdMsg received = (PYCmdMsg) message.getContent();
        assertEquals("alice", message.getSenderUserId());
        assertEquals("joinSpeak", received.getName());
        assertEquals("{\"seat\":2}", received.getData());
        // The sender's user info set before sending arrives with the decoded message.
        assertEquals("Alice", received.getUserInfo().getName());
        assertEquals("alice", received.getUserInfo().getUserId());
        host.stop();
    }

    @Test
    public void parcelRoundTripKeepsEveryField() {
        PYCmdMsg msg = PYCmdMsg.obtain("gift", "rose");
        msg.setUserInfo(new UserInfo("u1", "U", "http://127.0.0.1/u.png"));
        MentionedInfo mentioned = new MentionedInfo(MentionedInfo.MentionedType.PART, Arrays.asList("u2", "u3"), "hi");
        msg.setMentionedInfo(mentioned);
        msg.setDestruct(true);
        msg.setDestructTime(30L);

        Parcel parcel = Parcel.obtain();
        msg.writeToParcel(parcel, 0);
        // Moves back to the start before reading, since writing leaves the position at the end.
        parcel.setDataPosition(0);
        PYCmdMsg copy = PYCmdMsg.CREATOR.createFromParcel(parcel);

        assertEquals("gift", copy.getName());
        assertEquals("rose", copy.getData());
        assertEquals("u1", copy.getUserInfo().getUserId());
        assertEquals("U", copy.getUserInfo().getName());
        assertEquals("http://127.0.0.1/u.png", copy.getUserInfo().getPortraitUri());
        assertEquals(Arrays.asList("u2", "u3"), copy.getMentionedInfo().getMentionedUserIdList());
        assertEquals("hi", copy.getMentionedInfo().getMentionedContent());
        assertTrue(copy.isDestruct());
        assertEquals(30L, copy.getDestructTime());
    }
}

/*
 * Tests room data on one room, step by step. Room attributes are set along with a message that bob
 * receives, then read back and deleted. User attributes are set, read and deleted until alice's
 * map on the server is empty. Inner data is written into alice's member record. A message alice
 * sends reaches bob, and a message from bob reaches alice's room listener.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.base.RCAttributeType;

import com.fendalor.paiyin.PYCmdMsg;

import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.ImServer;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomDataTest {

    @Test
    public void attributesAndSignalsReachTheServerAndTheOtherMembers() throws Exception {
        RtcHost host = new RtcHost("alice");
        // PYCmdMsg is registered so the client can encode and decode it.
        RongCoreClient.getInstance().registerMessageType(PYCmdMsg.class);
        ImServer.Member bob = host.remoteJoin("room1", "bob");
        RCRTCRoom room = host.join("room1");
        LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<>();
        // Messages from other members arrive on an SDK thread; a blocking queue hands them to the
        // test thread.
        room.registerRoomListener(new RtcHost.RoomEvents() {
            @Override
            public void onReceiveMessage(Message message) {
                received.add(message);
            }
        });

        RtcHost.Result<Object> set = new RtcHost.Result<>();
        // The message passed with the attribute is delivered to bob, as the next assertion checks.
        room.setAttributeValue("topic", "rtc", PYCmdMsg.obtain("topic", "rtc"), set);
        set.get();
        assertEquals("topic", ((PYCmdMsg) bob.takeMessage(PYCmdMsg.TAG, RtcHost.TIMEOUT).getContent()).getName());
        RtcHost.Result<Map<String, String>> got = new RtcHost.Result<>();
        room.getAttributes(Collections.singletonList("topic"), got);
        assertEquals(Collections.singletonMap("topic", "rtc"), got.get());
        RtcHost.Result<Object> deleted = new RtcHost.Result<>();
        // Null is passed in place of a notification message.
        room.deleteAttributes(Collections.singletonList("topic"), null, deleted);
        deleted.get();
        RtcHost.Result<Map<String, String>> none = new RtcHost.Result<>();
        // Null keys ask for all attributes; after the delete there are none.
        room.getAttributes(null, none);
        assertTrue(none.get().isEmpty());

        RtcHost.Result<Object> userSet = new RtcHost.Result<>();
        room.getLocalUser().setAttributeValue("seat", "2", null, userSet);
        userSet.get();
        RtcHost.Result<Map<String, String>> userGot = new RtcHost.Result<>();
        room.getLocalUser().getAttributes(Arrays.asList("seat"), userGot);
        assertEquals("2", userGot.get().get("seat"));
        RtcHost.Result<Object> userDeleted = new RtcHost.Result<>();
        room.getLocalUser().deleteAttributes(Arrays.asList("seat"), null, userDeleted);
        userDeleted.get();
        // The server keeps user attributes under the user id, and alice's entry is now empty.
        assertTrue(host.server.getRoom("room1").attributes.get("alice").isEmpty());

        RtcHost.Result<Object> inner = new RtcHost.Result<>();
        // RCAttributeType.USER writes the value into alice's member record on the server.
        host.engine.putInnerData(RCAttributeType.USER, "role", "2", null, inner);
        inner.get();
        assertEquals("2", host.server.getRoom("room1").members.get("alice").get("role"));

        LinkedBlockingQueue<Message> sent = new LinkedBlockingQueue<>();
        room.sendMessage(PYCmdMsg.obtain("hand", "up"), new IRongCoreCallback.ISendMessageCallback() {
            @Override
            public void onSuccess(Message message) {
                sent.add(message);
            }

            @Override
            public void onError(Message message, IRongCoreEnum.CoreErrorCode errorCode) {}
        });
        // Blocks until onSuccess has queued the sent message.
        RtcHost.await(sent::poll);
        assertEquals("hand", ((PYCmdMsg) bob.takeMessage(PYCmdMsg.TAG, RtcHost.TIMEOUT).getContent()).getName());
        // Bob sends into room1 as an RTC_ROOM conversation with no callback; alice's listener
        // receives it.
        bob.sendMessage(Conversation.ConversationType.RTC_ROOM, "room1", PYCmdMsg.obtain("wave", ""), null);
        Message fromBob = RtcHost.await(received::poll);
        assertEquals("bob", fromBob.getSenderUserId());
        assertEquals("wave", ((PYCmdMsg) fromBob.getContent()).getName());
        host.close();
    }
}

/*
 * Tests two ways the engine loses its room session. A switch of network type must renegotiate the
 * media link, with more /exchange calls, and announce the published resources to a remote member
 * again. A second connect of the same user id must report an OTHER_CLIENT_LOGIN kick and leave the
 * room. Each test builds its own RtcHost and closes it in finally, so a failed assertion still
 * releases the host.
 */
package cn.rongcloud.rtc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.rongcloud.rtc.RtcHost;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.base.RCRTCParamsType;

import io.rong.imlib.ImServer;
import io.rong.imlib.RoomServer;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class KickAndReconnectTest {

    @Test
    public void networkChangeReconnectsTheMediaAndAnnouncesTheResourcesAgain() throws Exception {
        RtcHost host = new RtcHost("net");
        try {
            ImServer.Member bob = host.remoteJoin("room1", "bob");
            RCRTCRoom room = host.join("room1");
            RtcHost.Result<Object> published = new RtcHost.Result<>();
            room.getLocalUser().publishDefaultStreams(published);
            published.get();
            // The first TOTAL_RESOURCES message is the announcement after publishing; taking it
            // here means the one taken after the network change has to be a new announcement.
            assertNotNull(bob.takeMessage(RoomServer.TOTAL_RESOURCES, RtcHost.TIMEOUT));
            // Baseline count only: the later check needs the number of /exchange calls to grow,
            // not to reach an exact value.
            int exchanges = host.media.calls("/exchange").size();

            // Two broadcasts in a row, WIFI then MOBILE, so the active network type really differs
            // between them.
            network(host, ConnectivityManager.TYPE_WIFI);
            network(host, ConnectivityManager.TYPE_MOBILE);

            assertNotNull(bob.takeMessage(RoomServer.TOTAL_RESOURCES, RtcHost.TIMEOUT));
            assertTrue(host.media.calls("/exchange").size() > exchanges);
            assertTrue(host.engine.isInRoom());
        } finally {
            host.close();
        }
    }

    @Test
    public void loginOnAnotherClientKicksTheRoom() {
        RtcHost host = new RtcHost("kicked");
        final AtomicReference<RCRTCParamsType.RCRTCKickedReason> kicked = new AtomicReference<>();
        host.engine.registerEventListener(new IRCRTCEngineEventListener() {
            @Override
            public void onKicked(String roomId, RCRTCParamsType.RCRTCKickedReason reason) {
                kicked.set(reason);
            }
        });
        try {
            host.join("room1");
            // Connects the same user id again on the IM server; the test expects the engine to
            // treat this as a login on another client.
            ImServer.get().connect("kicked");

            assertEquals(RCRTCParamsType.RCRTCKickedReason.OTHER_CLIENT_LOGIN, RtcHost.await(kicked::get));
            // Returning null while isInRoom is still true keeps await polling until the engine has
            // left the room.
            RtcHost.await(() -> host.engine.isInRoom() ? null : true);
        } finally {
            host.engine.unregisterEventListener();
            host.close();
        }
    }

    private static void network(RtcHost host, int type) {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected network of the given type the active one before the broadcast, so a
        // receiver querying ConnectivityManager sees the new type.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // An already non-null supplier returns at once; the call serves to let the main looper
        // handle the broadcast before the next change.
        RtcHost.await(() -> true);
    }
}

/*
 * Checks that StatsDataManager gathers recorded events and, once start() flushes them, writes them
 * as JSON log messages under one tag per kind, read back through Robolectric's ShadowLog. records
 * waits until a tag reaches a count, and record parses that tag's first message, whose "data"
 * field holds the payload. One test goes through real connects and sends on RongCoreClient against
 * ImServer; the other feeds ping, download and method samples straight into the manager.
 */
package io.rong.imlib.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendalor.paiyin.PYCmdMsg;

import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.ImServer;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StatsDataManagerTest {

    /**
     * Polls every 10 ms for up to 5000 ms, so records written after start() returns are still
     * seen; the returned list may hold more than count entries.
     */
    private static List<ShadowLog.LogItem> records(String tag, int count) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
            if (logs.size() >= count) {
                return logs;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + tag + " record");
    }

    private static JSONObject record(String tag) throws Exception {
        return new JSONObject(records(tag, 1).get(0).msg);
    }

    @Test
    public void connectAndSendsAreLoggedAtTheNextFlush() throws Exception {
        ImServer.get().reset();
        RongCoreClient client = RongCoreClient.getInstance();
        client.registerMessageType(PYCmdMsg.class);
        client.connect("alice");
        ImServer.get().connect("bob");
        // Both callbacks count down, so the latch only waits for every send to finish. The third
        // send, with a null target id, is the one the counts below expect to fail, giving count 3
        // and success_count 2.
        CountDownLatch sent = new CountDownLatch(3);
        IRongCoreCallback.ISendMessageCallback callback = new IRongCoreCallback.ISendMessageCallback() {
            @Override
            public void onSuccess(Message message) {
                sent.countDown();
            }

            @Override
            public void onError(Message message, IRongCoreEnum.CoreErrorCode errorCode) {
                sent.countDown();
            }
        };
        client.sendMessage(Conversation.ConversationType.PRIVATE, "bob", PYCmdMsg.obtain("a", "1"), null, null, callback);
        client.sendMessage(Conversation.ConversationType.PRIVATE, "bob", PYCmdMsg.obtain("b", "2"), null, null, callback);
        client.sendMessage(Conversation.ConversationType.PRIVATE, null, PYCmdMsg.obtain("c", "3"), null, null, callback);
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        // Flushing only after the latch releases lets the send record include all three results.
        StatsDataManager.getInstance().start();

        JSONObject navi = new JSONArray(record("L-stats_navi-S").getString("data")).getJSONObject(0);
        assertEquals(ImServer.HOST, navi.getString("host"));
        assertEquals(1, navi.getInt("success_count"));
        JSONObject cmp = new JSONArray(record("L-stats_cmp-S").getString("data")).getJSONObject(0);
        assertEquals(ImServer.HOST, cmp.getString("host"));
        assertEquals(1, cmp.getInt("success_count"));
        JSONObject send = new JSONObject(record("L-stats_msg_send-S").getString("data"));
        assertEquals(3, send.getInt("count"));
        assertEquals(2, send.getInt("success_count"));
    }

    @Test
    public void samplesComeOutAggregatedPerTagAtTheNextFlush() throws Exception {
        StatsDataManager stats = StatsDataManager.getInstance();
        // The flushed durations come out halved with integer division: 251 gives max_duration 125,
        // and 101 gives min_duration 50.
        stats.recordPing(251);
        stats.recordPing(101);
        for (int i = 0; i < 12; i++) {
            // Each download reports a max_speed of 20000, which is 5000 * 1000 / 250; of the 12
            // distinct hosts, only 10 appear in the flushed record.
            stats.recordMediaDownload(true, "host" + i + ".example/f", 5000, 250);
            stats.recordMethodCall(true, "Client.m" + i, i);
        }
        stats.start();

        JSONObject ping = new JSONObject(record("L-stats_ping-S").getString("data"));
        assertEquals(2, ping.getInt("count"));
        assertEquals(125, ping.getInt("max_duration"));
        assertEquals(50, ping.getInt("min_duration"));

        JSONArray downloads = new JSONArray(record("L-stats_media_download-S").getString("data"));
        assertEquals(10, downloads.length());
        assertEquals(20000, downloads.getJSONObject(0).getInt("max_speed"));

        // The pause lets any extra method records arrive, so the exact size check of 3 also fails
        // if a fourth shows up; the third record's data holds 2 entries.
        Thread.sleep(200);
        List<ShadowLog.LogItem> methods = records("L-stats_method-S", 3);
        assertEquals(3, methods.size());
        assertEquals(2, new JSONArray(new JSONObject(methods.get(2).msg).getString("data")).length());
    }
}

package io.rong.imlib.stats;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StatsDataManagerTest {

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
    public void samplesComeOutAggregatedPerTagAtTheNextFlush() throws Exception {
        StatsDataManager stats = StatsDataManager.getInstance();
        stats.recordCmp(true, "cmp.example", 100);
        stats.recordCmp(true, "cmp.example", 150);
        stats.recordCmp(false, "cmp.example", 900);
        stats.recordPing(251);
        stats.recordPing(101);
        stats.recordSendMsg(true, 40);
        stats.recordSendMsg(false, 0);
        for (int i = 0; i < 12; i++) {
            stats.recordMediaDownload(true, "host" + i + ".example/f", 5000, 250);
            stats.recordMethodCall(true, "Client.m" + i, i);
        }
        stats.start();

        JSONObject cmp = new JSONArray(record("L-stats_cmp-S").getString("data")).getJSONObject(0);
        assertEquals("cmp.example", cmp.getString("host"));
        assertEquals(3, cmp.getInt("count"));
        assertEquals(2, cmp.getInt("success_count"));
        assertEquals(150, cmp.getInt("max_duration"));
        assertEquals(100, cmp.getInt("min_duration"));
        assertEquals(125, cmp.getInt("avg_duration"));

        JSONObject ping = new JSONObject(record("L-stats_ping-S").getString("data"));
        assertEquals(2, ping.getInt("count"));
        assertEquals(125, ping.getInt("max_duration"));
        assertEquals(50, ping.getInt("min_duration"));

        JSONObject send = new JSONObject(record("L-stats_msg_send-S").getString("data"));
        assertEquals(2, send.getInt("count"));
        assertEquals(1, send.getInt("success_count"));

        JSONArray downloads = new JSONArray(record("L-stats_media_download-S").getString("data"));
        assertEquals(10, downloads.length());
        assertEquals(20000, downloads.getJSONObject(0).getInt("max_speed"));

        Thread.sleep(200);
        List<ShadowLog.LogItem> methods = records("L-stats_method-S", 3);
        assertEquals(3, methods.size());
        assertEquals(2, new JSONArray(new JSONObject(methods.get(2).msg).getString("data")).length());
    }
}

/*
 * Holds one snapshot of connection statistics as public fields the producer fills in directly,
 * plus two maps of per-track entries split by direction; toString flattens everything into one log
 * line.
 */
package cn.rongcloud.rtc.api.report;

import java.util.HashMap;
import java.util.Map;

/**
 * One status report: totals of the connection over the last period and one entry per track, keyed
 * by track id. Bitrates are in kbps, loss rates in percent, audio levels 0..32767.
 */
public class StatusReport {
    public int bitRateSend;
    public int bitRateRcv;
    public long rtt;
    public float cpuUsage;
    public long memoryUsage;
    /**
     * Final but mutable, so callers fill these maps in place; putting a second entry under the
     * same track id replaces the first.
     */
    public final Map<String, StatusBean> statusSend = new HashMap<>();
    public final Map<String, StatusBean> statusRcv = new HashMap<>();

    public static class StatusBean {
        public String trackId;
        public String mediaType;
        public boolean isSend;
        public int bitRate;
        public float packetLostRate;
        public int audioLevel;
        public int frameWidth;
        public int frameHeight;
        public int frameRate;

        @Override
        public String toString() {
            return trackId + " " + mediaType + " bitRate:" + bitRate + " lost:" + packetLostRate
                    + " level:" + audioLevel + " " + frameWidth + "x" + frameHeight + "@" + frameRate;
        }
    }

    @Override
    public String toString() {
        // Prints only the map values, so track ids appear through each bean's own toString rather
        // than as keys.
        return "send:" + bitRateSend + " rcv:" + bitRateRcv + " rtt:" + rtt + " cpu:" + cpuUsage
                + " mem:" + memoryUsage + " " + statusSend.values() + " " + statusRcv.values();
    }
}

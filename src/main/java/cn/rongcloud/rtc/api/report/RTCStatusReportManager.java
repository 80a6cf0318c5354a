/*
 * State is guarded by the object's monitor. Both setters store their value and call update, which
 * starts one scheduled thread when both values are present and stops it once either is cleared.
 * Each tick samples CPU, copies the connection under the lock and requests stats outside it. The
 * stats callback then builds the report under the lock and passes it to the listener. Counters
 * from the previous read are kept per stats id so that rates can be derived.
 */
package cn.rongcloud.rtc.api.report;

import android.os.Process;

import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.core.StatsObserver;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.PerformanceMonitoring;
import cn.rongcloud.rtc.webrtc.RTCConnectionHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Collects the connection statistics behind the status reports of a peer connection. While both
 * a connection and a listener are set, the connection's stats are read once a period and turned
 * into a StatusReport: per-track bitrate and packet loss from the counters' change since the last
 * read, audio levels, frame sizes, and the process CPU and memory use.
 */
public class RTCStatusReportManager {
    private static final String TAG = "RTCStatusReportManager";
    private static final long REPORT_INTERVAL_MS = 1000;

    private RTCConnectionHolder mConnection;
    private IRCRTCStatusReportListener mListener;
    private ScheduledExecutorService mExecutor;
    private PerformanceMonitoring mMonitoring;
    /** Report id to {bytes, packets, packetsLost, timestamp} of the last read. */
    private final Map<String, long[]> mLastCounters = new HashMap<>();

    public synchronized void setConnection(RTCConnectionHolder connection) {
        mConnection = connection;
        update();
    }

    public synchronized void setListener(IRCRTCStatusReportListener listener) {
        mListener = listener;
        update();
    }

    private void update() {
        boolean run = mConnection != null && mListener != null;
        if (run && mExecutor == null) {
            FinLog.d(TAG, "start status report");
            // Cleared on each start so that deltas after a restart are not taken against counters
            // from an earlier session. The first read of each id therefore sets no bitrate or loss
            // rate.
            mLastCounters.clear();
            mMonitoring = new PerformanceMonitoring(Process.myPid());
            mExecutor = Executors.newSingleThreadScheduledExecutor();
            // scheduleWithFixedDelay waits a full second after each run ends, so ticks never
            // overlap and the first request goes out about one second after start.
            mExecutor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    requestStats();
                }
            }, REPORT_INTERVAL_MS, REPORT_INTERVAL_MS, TimeUnit.MILLISECONDS);
        } else if (!run && mExecutor != null) {
            FinLog.d(TAG, "stop status report");
            // shutdownNow interrupts a running tick, but a stats request already handed to the
            // connection can still complete. onStats then reports only if a listener is still set.
            mExecutor.shutdownNow();
            mExecutor = null;
            mMonitoring.relase();
            mMonitoring = null;
        }
    }

    private void requestStats() {
        RTCConnectionHolder connection;
        PerformanceMonitoring monitoring;
        // The fields are copied under the lock and used outside it, so the stats request does not
        // hold this object's monitor.
        synchronized (this) {
            connection = mConnection;
            monitoring = mMonitoring;
        }
        if (connection == null || monitoring == null) {
            return;
        }
        monitoring.countCpuData();
        // Captured now so it travels with the stats that arrive later in the callback.
        final float cpu = monitoring.isAboveAndroidO() ? monitoring.getCpuRate() : monitoring.getAppRate();
        connection.getStatus(new StatsObserver() {
            @Override
            public void onComplete(StatsReport[] reports) {
                onStats(reports, cpu);
            }
        });
    }

    private synchronized void onStats(StatsReport[] reports, float cpu) {
        if (mListener == null) {
            return;
        }
        StatusReport report = new StatusReport();
        report.cpuUsage = cpu;
        Runtime runtime = Runtime.getRuntime();
        // Used heap of this runtime in bytes, total minus free.
        report.memoryUsage = runtime.totalMemory() - runtime.freeMemory();
        for (StatsReport statsReport : reports) {
            Map<String, String> values = new HashMap<>();
            for (StatsReport.Value value : statsReport.values) {
                // If a value name repeats, the last occurrence wins.
                values.put(value.name, value.value);
            }
            if ("googCandidatePair".equals(statsReport.type)) {
                // Only the active candidate pair sets rtt. If none is active, rtt keeps its
                // default.
                if ("true".equals(values.get("googActiveConnection"))) {
                    report.rtt = toLong(values.get("googRtt"));
                }
            } else if ("ssrc".equals(statsReport.type)) {
                StatusReport.StatusBean bean = new StatusReport.StatusBean();
                // The direction is inferred from the presence of bytesSent. The Sent or Received
                // suffix then selects the matching counter and frame keys.
                bean.isSend = values.containsKey("bytesSent");
                bean.trackId = values.get("googTrackId");
                bean.mediaType = values.get("mediaType");
                String suffix = bean.isSend ? "Sent" : "Received";
                long[] counters = {toLong(values.get("bytes" + suffix)), toLong(values.get("packets" + suffix)),
                        toLong(values.get("packetsLost")), (long) statsReport.timestamp};
                // put stores this read and returns the previous read for the same id in one step.
                long[] last = mLastCounters.put(statsReport.id, counters);
                // The timestamp check skips a sample with no time advance, which would otherwise
                // throw ArithmeticException on division by zero or give a negative rate. For
                // example, 125000 more bytes over 1000 ms give 125000 * 8 / 1000 = 1000 kbps.
                if (last != null && counters[3] > last[3]) {
                    // bits per millisecond are kilobits per second
                    bean.bitRate = (int) ((counters[0] - last[0]) * 8 / (counters[3] - last[3]));
                    long packets = counters[1] - last[1];
                    long lost = counters[2] - last[2];
                    // Loss counts lost packets against packets received plus lost. For example, 90
                    // received and 10 lost give 100 * 10 / 100 = 10%. An interval with no packets
                    // gives 0.
                    bean.packetLostRate = packets + lost > 0 ? 100f * lost / (packets + lost) : 0f;
                }
                bean.audioLevel = (int) toLong(values.get(bean.isSend ? "audioInputLevel" : "audioOutputLevel"));
                bean.frameWidth = (int) toLong(values.get("googFrameWidth" + suffix));
                bean.frameHeight = (int) toLong(values.get("googFrameHeight" + suffix));
                bean.frameRate = (int) toLong(values.get("googFrameRate" + suffix));
                // The totals add every track's bitrate, but the maps are keyed by track id. Two
                // ssrc reports that share a track id keep only the later bean, while both still
                // count toward the total.
                if (bean.isSend) {
                    report.bitRateSend += bean.bitRate;
                    report.statusSend.put(bean.trackId, bean);
                } else {
                    report.bitRateRcv += bean.bitRate;
                    report.statusRcv.put(bean.trackId, bean);
                }
            }
        }
        // Called while holding the lock, so a listener that blocks also delays setConnection and
        // setListener on other threads.
        mListener.onConnectionStats(report);
    }

    /**
     * Missing values and strings that are not whole numbers, such as decimals, both become 0, so a
     * malformed stat reads the same as an absent one.
     */
    private static long toLong(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

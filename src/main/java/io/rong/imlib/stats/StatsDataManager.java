/*
 * Collects timing and throughput statistics for connection, navigation, media transfer,
 * message-send, ping and method-call events, and periodically writes them out as JSON through
 * FwLog. The public record methods queue their work on one single-threaded executor, which is the
 * only thread that reads or writes the category maps and the two single-object accumulators, so no
 * locking is used. Each key (host, server type or method name) maps to one accumulator that counts
 * every attempt and folds successful durations or speeds into min, max and total. Once start is
 * called, a Timer fires at once and then every TIMER_DURATION seconds, queuing a flush on the same
 * executor that logs each non-empty category and then resets it.
 */
package io.rong.imlib.stats;

import android.text.TextUtils;

import io.rong.common.fwlog.FwLog;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.google.gson.Gson;

public class StatsDataManager {
    /**
     * Flush interval in seconds; startTimer multiplies it by 1000, so 300 becomes a 300000 ms
     * period.
     */
    private static final int TIMER_DURATION = 300;

    /**
     * Keyed by the upload server type, not the host, after handleMapKey turns a null key into "".
     */
    private Map<String, MediaUploadStatsData> mediaUploadMap = new HashMap<>();
    /**
     * Keyed by the host parsed from the download URL; each flush logs at most 10 of these entries.
     */
    private Map<String, MediaDownloadStatsData> mediaDownloadMap = new HashMap<>();
    private Map<String, NaviStatsData> naviMap = new HashMap<>();
    private Map<String, CmpStatsData> cmpMap = new HashMap<>();
    /**
     * Keyed by method name; each flush logs at most 50 of these entries.
     */
    private Map<String, MethodStatsData> methodCallMap = new HashMap<>();
    /**
     * Created by the first recordSendMsg after a flush and set back to null when it is flushed.
     */
    private MsgSendStatsData msgSendStatsData;
    private PingStatsData pingData;

    /**
     * One Timer drives the periodic flush; its thread only enqueues work and never touches the
     * statistics.
     */
    private Timer timer = new Timer();
    private TimerTask timerTask;
    /**
     * The single worker thread named RC_STATS_DATA runs every record and flush task in submission
     * order, which is what lets plain HashMaps and unguarded fields be used.
     */
    private Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "RC_STATS_DATA");
        }
    });

    /**
     * Private so that the only instance is the one held by SingleHolder.
     */
    private StatsDataManager() {}

    /**
     * All seven categories are flushed inside one task, so the flush runs after every record call
     * already queued and cannot interleave with later ones.
     */
    private void doAllStatsData() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                statsMediaUploadData();
                statsMediaDownloadData();
                statsNaviData();
                statsCmpData();
                statsMsgSendData();
                statsPingData();
                statsMethodCallData();
            }
        });
    }

    /**
     * At most 10 values are kept: with 10 or fewer every value is returned, otherwise the first 10
     * in the map's iteration order, with no sorting. Returns null only for a null map.
     */
    private List<MediaDownloadStatsData> filterMediaDownloadMap(Map<String, MediaDownloadStatsData> map) {
        if (map == null) {
            return null;
        } else if (map.size() <= 10) {
            return new ArrayList<>(map.values());
        } else {
            List<MediaDownloadStatsData> tempList = new ArrayList<>(map.values());
            // The subList is a view of tempList, which is a fresh copy, so clearing the map
            // afterwards does not change it.
            return tempList.subList(0, 10);
        }
    }

    /**
     * With 50 or fewer entries all are kept; above that the list is sorted by descending average
     * duration and the top 50 are kept, so 60 methods yield the 50 slowest averages and 10 are
     * dropped.
     */
    private List<MethodStatsData> filterMethodCallMap(Map<String, MethodStatsData> map) {
        if (map == null) {
            return null;
        } else if (map.size() <= 50) {
            return new ArrayList<>(map.values());
        } else {
            List<MethodStatsData> tempList = new ArrayList<>(map.values());
            Collections.sort(tempList, new Comparator<MethodStatsData>() {
                @Override
                public int compare(MethodStatsData t0, MethodStatsData t1) {
                    // Subtracting t0 from t1 gives descending order: for averages 30 and 80,
                    // compare(30, 80) returns 50, which is positive, so 80 sorts first.
                    return t1.getAvgDuration() - t0.getAvgDuration();
                }
            });
            return tempList.subList(0, 50);
        }
    }

    /**
     * The instance is created when SingleHolder is first initialized, which happens on this first
     * access.
     */
    public static StatsDataManager getInstance() {
        return SingleHolder.instance;
    }

    /**
     * A null key is stored under the empty string, so a null key and "" share one entry. Any other
     * key passes through unchanged.
     */
    private String handleMapKey(String key) {
        if (key == null) {
            return "";
        }
        return key;
    }

    /**
     * A new Gson is built on each call; a List of Maps serializes as a JSON array of objects.
     */
    private String jsonFromObject(Object o) {
        Gson gson = new Gson();
        return gson.toJson(o);
    }

    /**
     * Cancelling the previous task keeps repeated start calls from stacking flushes on the same
     * Timer. The new task runs at once (delay 0) and then every TIMER_DURATION seconds on the
     * Timer's fixed-delay schedule.
     */
    private void startTimer() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Only queues the flush, so the timer thread does not wait for serialization or
                // logging.
                doAllStatsData();
            }
        };
        timer.schedule(timerTask, 0, TIMER_DURATION * 1000);
    }

    /**
     * With an empty map nothing is logged. Otherwise every host goes into one JSON array under the
     * stats_cmp tag, and the map is then cleared so the next interval starts from zero.
     */
    private void statsCmpData() {
        if (cmpMap.size() <= 0) {
            return;
        }

        List<Map> tempList = new ArrayList<>();
        Map tempMap;
        for (CmpStatsData data : cmpMap.values()) {
            tempMap = data.toMap();
            if (tempMap != null) {
                tempList.add(tempMap);
            }
        }
        FwLog.write(-1, 1, "L-stats_cmp-S", "data", jsonFromObject(tempList));
        // Clearing after logging means each interval reports only the events recorded since the
        // previous flush.
        cmpMap.clear();
    }

    /**
     * Works like statsCmpData but logs at most 10 hosts picked by filterMediaDownloadMap. Entries
     * beyond those 10 are dropped when the map is cleared.
     */
    private void statsMediaDownloadData() {
        if (mediaDownloadMap.size() <= 0) {
            return;
        }
        List<Map> tempList = new ArrayList<>();
        Map tempMap;
        List<MediaDownloadStatsData> dataList = filterMediaDownloadMap(mediaDownloadMap);
        if (dataList == null) {
            return;
        }
        for (MediaDownloadStatsData data : dataList) {
            tempMap = data.toMap();
            if (tempMap != null) {
                tempList.add(tempMap);
            }
        }
        FwLog.write(-1, 1, "L-stats_media_download-S", "data", jsonFromObject(tempList));
        mediaDownloadMap.clear();
    }

    /**
     * Every server-type entry goes into a single array, with no cap on the count.
     */
    private void statsMediaUploadData() {
        if (mediaUploadMap.size() <= 0) {
            return;
        }

        List<Map> tempList = new ArrayList<>();
        Map tempMap;
        for (MediaUploadStatsData data : mediaUploadMap.values()) {
            tempMap = data.toMap();
            if (tempMap != null) {
                tempList.add(tempMap);
            }
        }
        FwLog.write(-1, 1, "L-stats_media_upload-S", "data", jsonFromObject(tempList));
        mediaUploadMap.clear();
    }

    /**
     * Takes up to 50 entries from filterMethodCallMap and logs them in arrays of at most five, so
     * 12 entries produce three log lines holding 5, 5 and 2 maps.
     */
    private void statsMethodCallData() {
        if (methodCallMap.size() <= 0) {
            return;
        }

        List<MethodStatsData> tempDataList;
        tempDataList = filterMethodCallMap(methodCallMap);
        if (tempDataList == null) {
            return;
        }

        List<Map> tempList = new ArrayList<>();
        Map tempMap;
        for (int i = 0; i< tempDataList.size(); i++) {
            tempMap = tempDataList.get(i).toMap();
            if (tempMap != null) {
                tempList.add(tempMap);
            }
            // A batch is written when it reaches five maps or when the last index is reached. With
            // 12 entries that is at i = 4, i = 9 and i = 11.
            if (tempList.size() >= 5 || (i == tempDataList.size() - 1)) {
                FwLog.write(-1, 1, "L-stats_method-S", "data", jsonFromObject(tempList));
                // The JSON string is already built, so reusing the list for the next batch does
                // not alter what was logged.
                tempList.clear();
            }
        }
        methodCallMap.clear();
    }

    /**
     * A single accumulator rather than a map. Setting it to null makes the next recordSendMsg
     * start a fresh one.
     */
    private void statsMsgSendData() {
        if (msgSendStatsData == null) {
            return;
        }

        FwLog.write(-1, 1, "L-stats_msg_send-S", "data", jsonFromObject(msgSendStatsData.toMap()));
        msgSendStatsData = null;
    }

    private void statsNaviData() {
        if (naviMap.size() <= 0) {
            return;
        }

        List<Map> tempList = new ArrayList<>();
        Map tempMap;
        for (NaviStatsData data : naviMap.values()) {
            tempMap = data.toMap();
            if (tempMap != null) {
                tempList.add(tempMap);
            }
        }
        FwLog.write(-1, 1, "L-stats_navi-S", "data", jsonFromObject(tempList));
        naviMap.clear();
    }

    /**
     * Same pattern as statsMsgSendData, for the ping accumulator.
     */
    private void statsPingData() {
        if (pingData == null) {
            return;
        }

        FwLog.write(-1, 1, "L-stats_ping-S", "data", jsonFromObject(pingData.toMap()));
        pingData = null;
    }

    /**
     * Builds an identifier of the form Class.method.Param1.Param2 from simple names: a method
     * connect(String, int) on class Client gives "Client.connect.String.int". A null class gives
     * "", and a null method gives only the class's simple name.
     */
    public String getCurrentMethodName(Class clazz, Method method) {
        if (clazz == null) {
            return "";
        }
        String currentMethodName;
        String className = clazz.getSimpleName();
        if (method == null) {
            return className;
        }
        String methodName = method.getName();
        Class<?>[] paramTypes = method.getParameterTypes();
        if (paramTypes != null && paramTypes.length > 0) {
            String paramTypesName = "";
            currentMethodName = className + "." + methodName;
            int lenght = paramTypes.length;
            for (int i = 0; i < lenght; i++) {
                paramTypesName += "." + paramTypes[i].getSimpleName();
            }
            currentMethodName += paramTypesName;
        } else {
            currentMethodName = className + "." + methodName;
        }
        return currentMethodName;
    }

    /**
     * Null hosts are keyed under "". CmpStatsData.calculate then stores "unknown" as its host
     * field for an empty host, while the map key stays "".
     */
    public void recordCmp(final boolean isSuccess, final String host, final int duration) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String resultHost = handleMapKey(host);
                CmpStatsData data = cmpMap.get(resultHost);
                if (data == null) {
                    data = new CmpStatsData();
                }
                data.calculate(isSuccess, resultHost, duration);
                cmpMap.put(resultHost, data);
            }
        });
    }

    /**
     * urlString must be non-null, because it is lower-cased before any check. Malformed URLs are
     * printed and the sample is dropped without being counted.
     */
    public void recordMediaDownload(final boolean isSuccess, final String urlString, final int size, final int duration) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = urlString;
                if (!url.toLowerCase().startsWith("http")) {
                    url = "http://" + url;
                }
                try {
                    String host = new URL(url).getHost();
                    if (host == null) {
                        return;
                    }
                    final String resultHost = handleMapKey(host);
                    MediaDownloadStatsData data = mediaDownloadMap.get(resultHost);
                    if (data == null) {
                        data = new MediaDownloadStatsData();
                    }
                    data.calculate(isSuccess, resultHost, size, duration);
                    mediaDownloadMap.put(resultHost, data);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Entries are keyed by serverType, so uploads to different hosts with the same server type
     * share one accumulator whose host field keeps only the latest host. calculate receives the
     * raw serverType, not the "" key.
     */
    public void recordMediaUpload(final boolean isSuccess, final String serverType, final String host, final int size, final int duration) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String resultHost = handleMapKey(serverType);
                MediaUploadStatsData data = mediaUploadMap.get(resultHost);
                if (data == null) {
                    data = new MediaUploadStatsData();
                }
                data.calculate(isSuccess, serverType, host, size, duration);
                mediaUploadMap.put(resultHost, data);
            }
        });
    }

    public void recordMethodCall(final boolean isSuccess, final String methodName, final int duration) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String resultHost = handleMapKey(methodName);
                MethodStatsData data = methodCallMap.get(resultHost);
                if (data == null) {
                    data = new MethodStatsData();
                }
                data.calculate(isSuccess, resultHost, duration);
                methodCallMap.put(resultHost, data);
            }
        });
    }

    public void recordNavi(final boolean isSuccess, final String host, final int duration) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String resultHost = handleMapKey(host);
                NaviStatsData data = naviMap.get(resultHost);
                if (data == null) {
                    data = new NaviStatsData();
                }
                data.calculate(isSuccess, resultHost, duration);
                naviMap.put(resultHost, data);
            }
        });
    }

    /**
     * The measured duration is halved on the caller's thread using double division and then
     * truncated: 25 becomes 12.5 and then 12. Pings carry no success flag, so every sample counts.
     */
    public void recordPing(int duration) {
        final int dur = (int) (duration / 2.0);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (pingData == null) {
                    pingData = new PingStatsData();
                }
                pingData.calculate(dur);
            }
        });
    }

    /**
     * Every call raises the count, and only successful sends add to the duration figures.
     */
    public void recordSendMsg(final boolean isSuccess, final int duration) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (msgSendStatsData == null) {
                    msgSendStatsData = new MsgSendStatsData();
                }
                msgSendStatsData.calculate(isSuccess, duration);
            }
        });
    }

    /**
     * Nothing is logged until this is called; record calls made before it only accumulate. Calling
     * it again restarts the schedule with an immediate flush.
     */
    public void start() {
        startTimer();
    }

    /**
     * Accumulator for duration samples. max starts at Integer.MIN_VALUE and min at
     * Integer.MAX_VALUE, so the first sample replaces both. As an inner, non-static class, each
     * instance belongs to the enclosing manager.
     */
    public abstract class BaseStatsDurationData {
        private int count = 0;
        private int successCount = 0;
        private int maxDuration = Integer.MIN_VALUE;
        private int minDuration = Integer.MAX_VALUE;
        private int totalDuration = 0;

        public int getCount() {
            return count;
        }

        public int getMaxDuration() {
            return maxDuration;
        }

        public int getMinDuration() {
            return minDuration;
        }

        public int getSuccessCount() {
            return successCount;
        }

        /**
         * Reports 0 while the MIN_VALUE sentinel is untouched, so a key with no recorded sample
         * logs 0 instead of a huge negative number.
         */
        public int getSutableMaxDuration() {
            if (maxDuration == Integer.MIN_VALUE) {
                return 0;
            }
            return maxDuration;
        }

        /**
         * Reports 0 while the MAX_VALUE sentinel is untouched, for the same reason.
         */
        public int getSutableMinDuration() {
            if (minDuration == Integer.MAX_VALUE) {
                return 0;
            }
            return minDuration;
        }

        public int getTotalDuration() {
            return totalDuration;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setMaxDuration(int maxDuration) {
            this.maxDuration = maxDuration;
        }

        public void setMinDuration(int minDuration) {
            this.minDuration = minDuration;
        }

        public void setSuccessCount(int successCount) {
            this.successCount = successCount;
        }

        public void setTotalDuration(int totalDuration) {
            this.totalDuration = totalDuration;
        }

        public abstract Map toMap();
    }

    /**
     * Same sentinel and counting scheme as BaseStatsDurationData, applied to per-transfer speeds
     * instead of durations.
     */
    public abstract class BaseStatsSpeedData {

        private int count = 0;
        private int successCount = 0;
        private int maxSpeed = Integer.MIN_VALUE;
        private int minSpeed = Integer.MAX_VALUE;
        private int totalSpeed = 0;

        public int getCount() {
            return count;
        }

        public int getMaxSpeed() {
            return maxSpeed;
        }

        public int getMinSpeed() {
            return minSpeed;
        }

        public int getSuccessCount() {
            return successCount;
        }

        /**
         * The sentinel becomes 0, so hosts with only failed transfers report 0 as their maximum
         * speed.
         */
        public int getSutableMaxSpeed() {
            if (maxSpeed == Integer.MIN_VALUE) {
                return 0;
            }
            return maxSpeed;
        }

        public int getSutableMinSpeed() {
            if (minSpeed == Integer.MAX_VALUE) {
                return 0;
            }
            return minSpeed;
        }

        public int getTotalSpeed() {
            return totalSpeed;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setMaxSpeed(int maxSpeed) {
            this.maxSpeed = maxSpeed;
        }

        public void setMinSpeed(int minSpeed) {
            this.minSpeed = minSpeed;
        }

        public void setSuccessCount(int successCount) {
            this.successCount = successCount;
        }

        public void setTotalSpeed(int totalSpeed) {
            this.totalSpeed = totalSpeed;
        }

        public abstract Map toMap();
    }

    /**
     * ip 平均响应时间
     */
    public class CmpStatsData extends BaseStatsDurationData {
        private String host;

        /**
         * A null or empty host is stored as "unknown". The count grows on every call, while the
         * success count, min, max and total change only on success.
         */
        public void calculate(boolean isSuccess, String host, int duration) {
            String tempHost = host;
            if (TextUtils.isEmpty(host)) {
                tempHost = "unknown";
            }

            setCount(getCount() + 1);
            this.host = tempHost;
            if (!isSuccess) {
                return;
            }
            setSuccessCount(getSuccessCount() + 1);
            if (getMaxDuration() < duration) {
                setMaxDuration(duration);
            }
            if (getMinDuration() > duration) {
                setMinDuration(duration);
            }
            setTotalDuration(getTotalDuration() + duration);
        }

        @Override
        public Map toMap() {
            Map result = new HashMap();
            // calculate always stores a non-empty host, so "" appears here only if calculate was
            // never called.
            result.put("host", TextUtils.isEmpty(this.host) ? "" : this.host);
            result.put("count", getCount());
            result.put("success_count", getSuccessCount());
            result.put("max_duration", getSutableMaxDuration());
            result.put("min_duration", getSutableMinDuration());

            if (getSuccessCount() > 0) {
                // The mean is truncated: a total of 250 over 3 successes logs 83. The key is
                // omitted when there are no successes, which avoids dividing by zero.
                result.put("avg_duration", (int) (getTotalDuration() * 1.0 / getSuccessCount()));
            }
            return result;
        }
    }

    /**
     * 图片、语音、文件等附件按 host 统计的下载速度，下载失败的不统计速度。
     */
    public class MediaDownloadStatsData extends BaseStatsSpeedData {
        private String host;

        /**
         * Unlike CmpStatsData, the host is stored exactly as given. Failed downloads raise only
         * the count.
         */
        public void calculate(boolean isSuccess, String host, int size, int duration) {
            setCount(getCount() + 1);
            this.host = host;

            if (!isSuccess) {
                return;
            }

            int tmpDuration;
            // A non-positive duration is treated as 1 ms, so the speed stays finite.
            if (duration <= 0) {
                tmpDuration = 1;
            } else {
                tmpDuration = duration;
            }

            // Size per second, with duration taken as milliseconds: 2048 over 500 ms gives 2048 /
            // 0.5 = 4096.
            int speed = (int) (size / (tmpDuration / 1000.0));
            setSuccessCount(getSuccessCount() + 1);
            if (getMaxSpeed() < speed) {
                setMaxSpeed(speed);
            }
            if (getMinSpeed() > speed) {
                setMinSpeed(speed);
            }
            // The total sums per-transfer speeds, so the logged average is the mean of speeds, not
            // total size divided by total time.
            setTotalSpeed(getTotalSpeed() + speed);
        }

        @Override
        public Map toMap() {
            Map result = new HashMap();
            String tempHost = host;
            if (TextUtils.isEmpty(host)) {
                tempHost = "";
            }
            result.put("count", getCount());
            result.put("success_count", getSuccessCount());
            result.put("host", tempHost);
            result.put("max_speed", getSutableMaxSpeed());
            result.put("min_speed", getSutableMinSpeed());
            if (getSuccessCount() > 0) {
                result.put("avg_speed", (int) (getTotalSpeed() * 1.0 / getSuccessCount()));
            }
            return result;
        }
    }

    public class MediaUploadStatsData extends BaseStatsSpeedData {
        private String serverType;
        private String host;

        /**
         * serverType and host are overwritten on each call, failures included, so they reflect the
         * most recent upload under this key.
         */
        public void calculate(boolean isSuccess, String serverType, String host, int size, int duration) {
            setCount(getCount() + 1);
            this.serverType = serverType;
            this.host = host;

            if (!isSuccess) {
                return;
            }
            setSuccessCount(getSuccessCount() + 1);

            int tmpDuration;
            if (duration <= 0) {
                tmpDuration = 1;
            } else {
                tmpDuration = duration;
            }

            // Same speed formula as downloads: size divided by the clamped duration in seconds,
            // then truncated to an int.
            int speed = (int) (size / (tmpDuration / 1000.0));
            if (getMaxSpeed() < speed) {
                setMaxSpeed(speed);
            }
            if (getMinSpeed() > speed) {
                setMinSpeed(speed);
            }
            setTotalSpeed(getTotalSpeed() + speed);
        }

        @Override
        public Map toMap() {
            Map result = new HashMap();
            String tempServerType = this.serverType;
            if (TextUtils.isEmpty(tempServerType)) {
                tempServerType = "";
            }
            String tempHost = host;
            if (TextUtils.isEmpty(host)) {
                tempHost = "";
            }
            result.put("server_type", tempServerType);
            result.put("count", getCount());
            result.put("success_count", getSuccessCount());
            result.put("host", tempHost);
            result.put("max_speed", getSutableMaxSpeed());
            result.put("min_speed", getSutableMinSpeed());
            if (getSuccessCount() > 0) {
                result.put("avg_speed", (int) (getTotalSpeed() * 1.0 / getSuccessCount()));
            }
            return result;
        }
    }

    /**
     * 关键方法的平均执行时间与最大执行时间（不统计调用失败的执行时间）。
     * 方法数量较多时，只记录平均执行时间排行靠前的信息。
     */
    public class MethodStatsData extends BaseStatsDurationData {

        private String name;

        /**
         * The name is stored as given. Failures raise only the count and leave min, max and total
         * untouched.
         */
        public void calculate(boolean isSuccess, String name, int duration) {
            setCount(getCount() + 1);
            this.name = name;

            if (!isSuccess) {
                return;
            }
            setSuccessCount(getSuccessCount() + 1);
            if (getMaxDuration() < duration) {
                setMaxDuration(duration);
            }
            if (getMinDuration() > duration) {
                setMinDuration(duration);
            }
            setTotalDuration(getTotalDuration() + duration);
        }

        /**
         * The truncated mean of successful durations, or 0 with no successes. filterMethodCallMap
         * sorts by this value.
         */
        public int getAvgDuration() {
            if (getSuccessCount() <= 0) {
                return 0;
            }
            return (int) (getTotalDuration() * 1.0 / getSuccessCount());
        }

        @Override
        public Map toMap() {
            Map result = new HashMap();
            String tempName = this.name;
            if (TextUtils.isEmpty(tempName)) {
                tempName = "";
            }
            result.put("name", tempName);
            result.put("count", getCount());
            result.put("success_count", getSuccessCount());
            result.put("max_duration", getSutableMaxDuration());
            result.put("min_duration", getSutableMinDuration());

            if (getSuccessCount() > 0) {
                result.put("avg_duration", (int) (getTotalDuration() * 1.0 / getSuccessCount()));
            }
            return result;
        }
    }

    /**
     * 消息发送耗时统计，发送失败的不统计耗时。
     */
    public class MsgSendStatsData extends BaseStatsDurationData {

        /**
         * Only successful sends feed min, max and total, while count still includes failures.
         */
        public void calculate(boolean isSuccess, int duration) {
            setCount(getCount() + 1);

            if (!isSuccess) {
                return;
            }

            setSuccessCount(getSuccessCount() + 1);
            if (getMaxDuration() < duration) {
                setMaxDuration(duration);
            }
            if (getMinDuration() > duration) {
                setMinDuration(duration);
            }
            setTotalDuration(getTotalDuration() + duration);
        }

        @Override
        public Map toMap() {
            Map result = new HashMap();
            result.put("count", getCount());
            result.put("success_count", getSuccessCount());
            result.put("max_duration", getSutableMaxDuration());
            result.put("min_duration", getSutableMinDuration());
            if (getSuccessCount() > 0) {
                result.put("avg_duration", (int) (getTotalDuration() * 1.0 / getSuccessCount()));
            }
            return result;
        }
    }

    /**
     * ip 平均响应时间
     */
    public class NaviStatsData extends BaseStatsDurationData {
        private String host;

        /**
         * Unlike CmpStatsData, the host is stored without replacing an empty value.
         */
        public void calculate(boolean isSuccess, String host, int duration) {
            setCount(getCount() + 1);
            this.host = host;
            if (!isSuccess) {
                return;
            }
            setSuccessCount(getSuccessCount() + 1);
            if (getMaxDuration() < duration) {
                setMaxDuration(duration);
            }
            if (getMinDuration() > duration) {
                setMinDuration(duration);
            }
            setTotalDuration(getTotalDuration() + duration);
        }

        @Override
        public Map toMap() {
            Map result = new HashMap();
            result.put("host", TextUtils.isEmpty(this.host) ? "" : this.host);
            result.put("count", getCount());
            result.put("success_count", getSuccessCount());
            result.put("max_duration", getSutableMaxDuration());
            result.put("min_duration", getSutableMinDuration());

            if (getSuccessCount() > 0) {
                result.put("avg_duration", (int) (getTotalDuration() * 1.0 / getSuccessCount()));
            }
            return result;
        }
    }

    public class PingStatsData extends BaseStatsDurationData {

        /**
         * There is no success flag, so every sample updates the count, min, max and total.
         */
        public void calculate(int duration) {
            setCount(getCount() + 1);
            if (getMaxDuration() < duration) {
                setMaxDuration(duration);
            }
            if (getMinDuration() > duration) {
                setMinDuration(duration);
            }
            setTotalDuration(getTotalDuration() + duration);
        }

        @Override
        public Map toMap() {
            Map result = new HashMap();
            result.put("count", getCount());
            result.put("max_duration", getSutableMaxDuration());
            result.put("min_duration", getSutableMinDuration());
            // The average divides by count, not by success count: halved samples 12, 20 and 31
            // give 63 / 3 = 21.
            if (getCount() > 0) {
                result.put("avg_duration", (int) (getTotalDuration() * 1.0 / getCount()));
            }
            return result;
        }
    }

    /**
     * Holds the single StatsDataManager, which is built when this class is first initialized.
     */
    public static class SingleHolder {
        public static StatsDataManager instance = new StatsDataManager();

        private SingleHolder() {}
    }
}

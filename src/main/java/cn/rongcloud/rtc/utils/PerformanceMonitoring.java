/*
 * Samples CPU usage for one process. On Android O and later, each countCpuData call stores
 * DeviceUtils.getProcessCpuRate(5) in mCpuRate. Below O, it reads the first line of /proc/stat and
 * of /proc/<pid>/stat and turns the tick growth since the previous sample into system and process
 * percentages. Below O, the first sample only records baselines, so getProcRate and getAppRate
 * stay 0 until a second call. The stat files stay open and are rewound between samples until
 * relase closes them.
 */
package cn.rongcloud.rtc.utils;

import android.os.Build;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 获取应用的性能数据
 * 当前：CPU 数据
 */

public class PerformanceMonitoring {

    /**
     * Android 8.0 及以上无法读取 /proc/stat、/proc/pid/stat，需要另行获取 CPU 信息
     */
    private final boolean mAboveAndroidO;
    private final int mPid;

    private RandomAccessFile mProcStatFile, mAppStatFile;

    /**
     * CPU 总工作时间，上次工作时间
     */
    private long mWorkPre, mTotalPre, mWork, mTotal, mWorkT, mTotalT;
    /**
     * CPU 占用比
     */
    private float mCpuRate, mProcRate, mAppRate;
    private long mAppWork, mAppWorkPre, mAppWorkT;
    private String[] mSa;

    public PerformanceMonitoring(int pid) {
        mPid = pid;
        mAboveAndroidO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isAboveAndroidO() {
        return mAboveAndroidO;
    }

    /**
     * The previous-sample baselines are kept, so the next sample reopens the files and measures
     * against the sample taken before release.
     */
    public void relase() {
        close(mProcStatFile);
        close(mAppStatFile);
        mProcStatFile = null;
        mAppStatFile = null;
    }

    /**
     * 计算处理器数据
     */
    private void onCountCpuData() {
        try {
            if (mProcStatFile != null && mAppStatFile != null) {
                mProcStatFile.seek(0);
                mAppStatFile.seek(0);
            } else {
                mProcStatFile = new RandomAccessFile("/proc/stat", "r");
                mAppStatFile = new RandomAccessFile("/proc/" + mPid + "/stat", "r");
            }
            // The pattern "[ ]+" merges the run of spaces after "cpu", so indices 1 to 7 hold the
            // seven counters named below.
            mSa = mProcStatFile.readLine().split("[ ]+", 9);
            // user nice system idle iowait irq softirq
            mWork = toLong(mSa[1]) + toLong(mSa[2]) + toLong(mSa[3]);
            mTotal = mWork + toLong(mSa[4]) + toLong(mSa[5]) + toLong(mSa[6]) + toLong(mSa[7]);

            mSa = mAppStatFile.readLine().split("[ ]+", 18);
            // utime stime cutime cstime
            mAppWork = toLong(mSa[13]) + toLong(mSa[14]) + toLong(mSa[15]) + toLong(mSa[16]);

            // CPU 占用 = sum( utime stime ) / ( CPU01 (n+1) / (CPU02 m+1) - CPU01n ) * 100%
            if (mTotalPre != 0) {
                // Example: previous total 10000, work 4000, app 500 and now total 10200, work
                // 4100, app 530 give deltas 200, 100 and 30. That makes mProcRate 50 and mAppRate
                // 15.
                mTotalT = mTotal - mTotalPre;
                // 当前系统处于工作状态的总时间
                mWorkT = mWork - mWorkPre;
                mAppWorkT = mAppWork - mAppWorkPre;

                // If no ticks passed (mTotalT is 0), the division yields Infinity, which is
                // clamped to 100, or NaN for 0/0, which passes the clamp unchanged.
                mProcRate = restrictPercentage(100f * mWorkT / mTotalT);
                mAppRate = restrictPercentage(100f * mAppWorkT / mTotalT);
            }
            // 保存本次数据，供下次计算
            mTotalPre = mTotal;
            mWorkPre = mWork;
            mAppWorkPre = mAppWork;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Android 8.0 及以上通过 DeviceUtils 获取 CPU 占用率
     */
    private void onCountCpuDataForO() {
        // Only this path sets mCpuRate, so getCpuRate stays 0 below Android O, and the other two
        // rates stay 0 from O on.
        mCpuRate = DeviceUtils.getProcessCpuRate(5);
    }

    private Float restrictPercentage(float value) {
        if (value > 100) {
            return 100f;
        }
        if (value < 0) {
            return 0f;
        }
        return value;
    }

    /**
     * An unparseable field counts as 0, so one bad value lowers the sums instead of stopping the
     * sample.
     */
    private Long toLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0L;
    }

    public void countCpuData() {
        if (mAboveAndroidO) {
            onCountCpuDataForO();
        } else {
            onCountCpuData();
        }
    }

    /**
     * @return CPU 占用率 0 ~ 100
     */
    public float getProcRate() {
        return mProcRate;
    }

    public float getCpuRate() {
        return mCpuRate;
    }

    public float getAppRate() {
        return mAppRate;
    }
}

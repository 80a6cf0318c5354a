/*
 * Reports device facts: the build model string and this process's CPU load. getProcessCpuRate
 * reads the process's CPU ticks from /proc/self/stat before and after a short sleep, then divides
 * the CPU time by wall time across all cores. No state is kept between calls.
 */
package cn.rongcloud.rtc.utils;

import android.os.Build;
import android.os.SystemClock;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class DeviceUtils {

    private static final String TAG = "DeviceUtils";
    /**
     * Converts /proc tick counts into CPU milliseconds.
     */
    private static final long CLOCK_TICKS_PER_SECOND = 100;
    /**
     * Each sample adds this much sleep, so 5 samples measure over about 100 ms.
     */
    private static final long SAMPLE_INTERVAL_MS = 20;

    private DeviceUtils() {
    }

    public static String getBuildModel() {
        return Build.MODEL;
    }

    /**
     * CPU use of this process in percent of all cores, averaged over the given number of short samples.
     */
    public static float getProcessCpuRate(int samples) {
        // Zero or negative samples still sleep one interval, and cores is at least 1, so the
        // divisor is never zero.
        int count = Math.max(1, samples);
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        long startTicks = readProcessTicks();
        long startTime = SystemClock.elapsedRealtime();
        if (startTicks < 0) {
            return 0f;
        }
        // Blocks the calling thread. An interrupt ends the wait early and restores the interrupt
        // flag, and the rate is then taken over the shorter real elapsed time.
        try {
            Thread.sleep(SAMPLE_INTERVAL_MS * count);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        long endTicks = readProcessTicks();
        long elapsedMs = SystemClock.elapsedRealtime() - startTime;
        if (endTicks < 0 || elapsedMs <= 0) {
            return 0f;
        }
        float cpuMs = (endTicks - startTicks) * 1000f / CLOCK_TICKS_PER_SECOND;
        // Example: 4 ticks is 40 ms of CPU; over 100 ms on 4 cores that gives 100*40/400 = 10%.
        // The result is clamped to 0..100.
        float rate = 100f * cpuMs / (elapsedMs * cores);
        return Math.max(0f, Math.min(100f, rate));
    }

    private static long readProcessTicks() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/stat"))) {
            String line = reader.readLine();
            if (line == null) {
                return -1;
            }
            // Skips past the last ')' because the command name may contain spaces. fields[0] is
            // then the state field, so indexes 11 and 12 are utime and stime in ticks.
            String[] fields = line.substring(line.lastIndexOf(')') + 2).split(" ");
            return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
        } catch (IOException | RuntimeException e) {
            FinLog.w(TAG, "readProcessTicks failed: " + e);
            return -1;
        }
    }
}

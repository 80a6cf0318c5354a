// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

import android.util.Log;

import java.util.EnumSet;

public class Logging {
    public enum TraceLevel {
        TRACE_DEFAULT
    }

    private static volatile boolean tracing;

    /**
     * Only logs once here; the library starts native tracing into path.
     */
    public static synchronized void enableTracing(String path, EnumSet<TraceLevel> levels) {
        if (!tracing) {
            tracing = true;
            Log.d("Logging", "tracing to " + path + " at " + levels);
        }
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}

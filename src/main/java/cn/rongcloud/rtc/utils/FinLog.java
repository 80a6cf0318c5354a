/*
 * Thin static wrappers over android.util.Log, one per priority. String.valueOf turns a null tag or
 * message into the text "null" before it reaches Log.
 */
package cn.rongcloud.rtc.utils;

import android.util.Log;

public class FinLog {

    private FinLog() {
    }

    public static void v(String tag, String msg) {
        Log.v(String.valueOf(tag), String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(String.valueOf(tag), String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(String.valueOf(tag), String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(String.valueOf(tag), String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(String.valueOf(tag), String.valueOf(msg));
    }
}

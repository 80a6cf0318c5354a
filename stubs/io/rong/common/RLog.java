// Stand-in for the IM client SDK's logger (io.rong.common), written from this project's callers.
package io.rong.common;

import android.util.Log;

public class RLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}

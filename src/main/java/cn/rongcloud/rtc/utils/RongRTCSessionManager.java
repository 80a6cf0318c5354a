/*
 * Keeps simple key-value settings in one app-private preferences file, through a single instance
 * shared by the whole process. init must run first. Until it does, every getter returns the
 * caller's default, and every putter logs a warning and drops the write. Each read or write copies
 * the volatile handle into a local once, so the null check and the use always see the same object
 * even if init runs on another thread.
 */
package cn.rongcloud.rtc.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class RongRTCSessionManager {

    private static final String TAG = "RongRTCSessionManager";
    private static final String PREFERENCES_NAME = "RongRTCSession";

    private static final RongRTCSessionManager INSTANCE = new RongRTCSessionManager();

    /**
     * Null until init gets a non-null Context. It is volatile so that a handle set by init on one
     * thread is visible to getters and putters on other threads.
     */
    private volatile SharedPreferences preferences;

    private RongRTCSessionManager() {
    }

    public static RongRTCSessionManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        if (context == null) {
            FinLog.e(TAG, "init: context is null");
            return;
        }
        // The application context is used when one is available, and the calling context is the
        // fallback. Calling init again replaces the handle, but the file name is fixed, so it
        // reopens the same file.
        preferences = context.getApplicationContext() != null
                ? context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                : context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defValue) {
        SharedPreferences sp = preferences;
        // Returns defValue both when the key is absent and before init has run, so a caller cannot
        // tell these two cases apart.
        return sp == null ? defValue : sp.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        SharedPreferences sp = preferences;
        return sp == null ? defValue : sp.getInt(key, defValue);
    }

    public boolean getBool(String key, boolean defValue) {
        SharedPreferences sp = preferences;
        return sp == null ? defValue : sp.getBoolean(key, defValue);
    }

    public float getFloat(String key, float defValue) {
        SharedPreferences sp = preferences;
        return sp == null ? defValue : sp.getFloat(key, defValue);
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = edit(key);
        if (editor != null) {
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so a getter called right after already sees the new value.
            editor.putString(key, value).apply();
        }
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = edit(key);
        if (editor != null) {
            editor.putInt(key, value).apply();
        }
    }

    public void putBool(String key, boolean value) {
        SharedPreferences.Editor editor = edit(key);
        if (editor != null) {
            editor.putBoolean(key, value).apply();
        }
    }

    public void putFloat(String key, float value) {
        SharedPreferences.Editor editor = edit(key);
        if (editor != null) {
            editor.putFloat(key, value).apply();
        }
    }

    /**
     * Shared by every putter. Before init it returns null instead of throwing, which is why each
     * caller checks the editor for null before writing.
     */
    private SharedPreferences.Editor edit(String key) {
        SharedPreferences sp = preferences;
        if (sp == null) {
            FinLog.w(TAG, "not initialized, dropping key " + key);
            return null;
        }
        return sp.edit();
    }
}

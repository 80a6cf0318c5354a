/*
 * Keeps one process-wide instance that holds the application's AudioManager between init and
 * unInit. setSpeakerphoneOn turns the speaker on only when no wired, SCO or A2DP headset is
 * active, and otherwise forces it off. Calls are synchronized on the instance, while hasInit reads
 * a volatile flag without the lock.
 */
package cn.rongcloud.rtc.audioroute;

import android.content.Context;
import android.media.AudioManager;

import cn.rongcloud.rtc.api.RCRTCAudioRouteManager;
import cn.rongcloud.rtc.utils.FinLog;

/**
 * Switches between speaker and earpiece through AudioManager. While a wired or Bluetooth headset
 * is in use the headset keeps the audio.
 */
public class RTCAudioRouteManagerImpl extends RCRTCAudioRouteManager {
    private static final String TAG = "RTCAudioRouteManagerImpl";
    private static final RTCAudioRouteManagerImpl INSTANCE = new RTCAudioRouteManagerImpl();

    private AudioManager audioManager;
    private volatile boolean initialized;

    private RTCAudioRouteManagerImpl() {
    }

    public static RTCAudioRouteManagerImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void init(Context context) {
        if (context == null) {
            FinLog.e(TAG, "init: context is null");
            return;
        }
        // Uses the application context, so the singleton holds no reference to an Activity.
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // initialized stays false when the service lookup returns null, even though the call
        // itself returned normally.
        initialized = audioManager != null;
    }

    @Override
    public synchronized void unInit() {
        initialized = false;
        audioManager = null;
    }

    @Override
    public boolean hasInit() {
        return initialized;
    }

    @SuppressWarnings("deprecation")
    public synchronized void setSpeakerphoneOn(boolean enable) {
        if (audioManager == null) {
            FinLog.e(TAG, "setSpeakerphoneOn: not initialised");
            return;
        }
        boolean headset = audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn()
                || audioManager.isBluetoothA2dpOn();
        // Asking for the speaker while a headset is active turns the speaker off rather than
        // leaving it as it was.
        audioManager.setSpeakerphoneOn(enable && !headset);
        FinLog.d(TAG, "speaker " + enable + ", headset " + headset);
    }
}

/*
 * Turns in-ear monitoring on or off by adding or removing a MIC record source under the HUAWEIEAR
 * key in the engine. enableEarMonitoring does not switch directly; it passes the request to the
 * engine as a message.
 */
package cn.rongcloud.rtc.earmonitor;

import android.media.MediaRecorder;

import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.FinLog;

/**
 * In-ear monitoring switch. While on, the microphone is recorded from the plain MIC source, which
 * the earphone's monitor path uses, instead of the configured source; the engine's record source
 * changes accordingly and the audio input is rebuilt by the caller.
 */
public class EarMonitorManager {
    private static final String TAG = "EarMonitorManager";

    public EarMonitorManager() {
    }

    /**
     * Asks the engine to switch monitoring; in a room the input is rebuilt when the source changes.
     */
    public void enableEarMonitoring(boolean enable) {
        // Hands this manager and the flag to the engine as message 6000 instead of switching here.
        RTCEngineImpl.getInstance().sendMessage(6000, this, enable);
    }

    /**
     * Synchronized so an add and a remove from different threads cannot interleave on this
     * manager.
     */
    public synchronized void enable(boolean enable) {
        FinLog.d(TAG, "enable: " + enable);
        if (enable) {
            RTCEngineImpl.getInstance().addAudioSource(RTCEngineImpl.EAudioSource.HUAWEIEAR, MediaRecorder.AudioSource.MIC);
        } else {
            RTCEngineImpl.getInstance().removeAudioSource(RTCEngineImpl.EAudioSource.HUAWEIEAR);
        }
    }
}

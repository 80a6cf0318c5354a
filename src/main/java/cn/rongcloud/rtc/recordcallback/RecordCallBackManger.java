/*
 * Tracks how many recordings are active and whether any of them is silenced. It raises the audio
 * interruption event only on the change from not silenced to silenced, so repeated callbacks while
 * silenced send a single event. init resets both fields for a new session.
 */
package cn.rongcloud.rtc.recordcallback;

import android.media.AudioRecordingConfiguration;
import android.os.Build;

import cn.rongcloud.rtc.base.RCRTCAudioEventCode;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.List;

/**
 * Watches the system's active recordings. When the system silences this app's recording (another
 * app took the microphone), the engine is told the local audio was interrupted.
 */
public class RecordCallBackManger {
    private static final String TAG = "RecordCallBackManger";
    private boolean silenced;
    private int activeRecordings;

    public RecordCallBackManger() {
    }

    public synchronized void init() {
        silenced = false;
        activeRecordings = 0;
    }

    public void monitor(List<AudioRecordingConfiguration> configs) {
        boolean nowSilenced = false;
        int count = configs == null ? 0 : configs.size();
        // isClientSilenced exists only from API level Q. Below that level nowSilenced stays false
        // and no interruption is ever reported.
        if (configs != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            for (AudioRecordingConfiguration config : configs) {
                if (config != null && config.isClientSilenced()) {
                    nowSilenced = true;
                    break;
                }
            }
        }
        boolean interrupted;
        // The compare-and-update runs under the lock so two concurrent callbacks cannot both see
        // the same transition. The engine is called after the lock is released.
        synchronized (this) {
            if (count != activeRecordings) {
                FinLog.d(TAG, "active recordings: " + activeRecordings + " -> " + count);
                activeRecordings = count;
            }
            // Example: a false-then-true sequence gives one event, and a following true gives
            // none. A later false then true gives another event.
            interrupted = nowSilenced && !silenced;
            if (nowSilenced != silenced) {
                FinLog.w(TAG, "recording silenced: " + nowSilenced);
                silenced = nowSilenced;
            }
        }
        if (interrupted) {
            RTCEngineImpl.getInstance().engineLocalAudioEventNotify(RCRTCAudioEventCode.IN_INTERRUPTION);
        }
    }
}

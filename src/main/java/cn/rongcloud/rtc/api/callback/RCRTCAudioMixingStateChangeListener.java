/*
 * Mixer callbacks with empty defaults. The one-argument onStateChanged is deprecated in favour of
 * the form that also gives a MixingStateReason.
 */
package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.api.RCRTCAudioMixer.MixingState;
import cn.rongcloud.rtc.api.RCRTCAudioMixer.MixingStateReason;

public abstract class RCRTCAudioMixingStateChangeListener {

    @Deprecated
    public void onStateChanged(MixingState state) {
    }

    public void onStateChanged(MixingState state, MixingStateReason reason) {
    }

    public void onReportPlayingProgress(float progress) {
    }

    public void onMixEnd() {
    }
}

/*
 * Declares a CDN stream whose resolution and frame rate can be read and changed, which renders
 * into a settable view, and whose mute and config changes report through callbacks.
 */
package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.base.RCRTCParamsType;

public interface RCRTCCDNInputStream extends RCRTCInputStream {

    RCRTCParamsType.RCRTCVideoResolution getVideoResolution();

    RCRTCParamsType.RCRTCVideoFps getVideoFps();

    RCRTCVideoView getVideoView();

    void setVideoView(RCRTCVideoView view);

    void mute(boolean mute, IRCRTCResultCallback callback);

    void setVideoConfig(RCRTCParamsType.RCRTCVideoResolution resolution, RCRTCParamsType.RCRTCVideoFps fps,
            IRCRTCResultCallback callback);
}

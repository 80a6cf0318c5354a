/*
 * Live-subscription callback: success or failure, plus the audio and video input streams as they
 * are received.
 */
package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;

public interface RCRTCLiveCallback extends IRCRTCResultCallback {

    void onVideoStreamReceived(RCRTCVideoInputStream videoInputStream);

    void onAudioStreamReceived(RCRTCAudioInputStream audioInputStream);
}

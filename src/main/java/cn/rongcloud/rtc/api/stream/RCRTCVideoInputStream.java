/*
 * Declares a received video stream: callers choose which stream type to receive, attach a surface
 * or texture view to show it, and may listen for its frames.
 */
package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCVideoInputFrameListener;
import cn.rongcloud.rtc.base.RCRTCStreamType;

public interface RCRTCVideoInputStream extends RCRTCInputStream {

    void setStreamType(RCRTCStreamType streamType);

    void setVideoView(RCRTCVideoView videoView);

    void setTextureView(RCRTCTextureView textureView);

    void setVideoFrameListener(IRCRTCVideoInputFrameListener listener);
}

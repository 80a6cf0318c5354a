package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCVideoInputFrameListener;
import cn.rongcloud.rtc.api.stream.RCRTCTextureView;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.webrtc.IRemoteVideoStreamResource;

/**
 * A remote video stream. The stream type picks the layer asked for when subscribing: the normal
 * one or the small one. The app's view and frame listener are kept with the stream.
 */
public class RCVideoInputStreamImpl extends RCInputStreamImpl
        implements RCRTCVideoInputStream, IRemoteVideoStreamResource {

    private volatile RCRTCStreamType streamType = RCRTCStreamType.NORMAL;
    private volatile RCRTCVideoView videoView;
    private volatile RCRTCTextureView textureView;
    private volatile IRCRTCVideoInputFrameListener frameListener;

    public RCVideoInputStreamImpl(String userId, String tag, String streamId) {
        super(userId, tag, streamId, RCRTCMediaType.VIDEO);
    }

    public RCVideoInputStreamImpl(String userId, MediaResourceInfo info) {
        super(userId, info);
    }

    @Override
    public RCRTCStreamType getStreamType() {
        return streamType;
    }

    @Override
    public void setStreamType(RCRTCStreamType streamType) {
        this.streamType = streamType == null ? RCRTCStreamType.NORMAL : streamType;
    }

    @Override
    public void setVideoView(RCRTCVideoView videoView) {
        this.videoView = videoView;
    }

    @Override
    public void setTextureView(RCRTCTextureView textureView) {
        this.textureView = textureView;
    }

    @Override
    public void setVideoFrameListener(IRCRTCVideoInputFrameListener listener) {
        this.frameListener = listener;
    }
}

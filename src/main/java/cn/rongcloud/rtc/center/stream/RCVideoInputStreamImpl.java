/*
 * Receives frames from a remote video track through one sink that setTrack keeps attached to the
 * current track. For each frame the sink works out the displayed width and height. It passes them
 * to the video view and builds an RCRTCRemoteVideoFrame with size, rotation and timestamp for the
 * frame listener. The view and listener can be swapped at any time.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCVideoInputFrameListener;
import cn.rongcloud.rtc.api.stream.RCRTCTextureView;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCRemoteVideoFrame;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoSink;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.webrtc.IRemoteVideoStreamResource;

/**
 * A remote video stream. The stream type picks the layer asked for when subscribing: the normal
 * one or the small one. Each decoded frame of its track sizes the app's view and goes to the
 * frame listener.
 */
public class RCVideoInputStreamImpl extends RCInputStreamImpl
        implements RCRTCVideoInputStream, IRemoteVideoStreamResource {

    /**
     * Never null: setStreamType maps null to NORMAL.
     */
    private volatile RCRTCStreamType streamType = RCRTCStreamType.NORMAL;
    private volatile RCRTCVideoView videoView;
    private volatile RCRTCTextureView textureView;
    private volatile IRCRTCVideoInputFrameListener frameListener;
    private final VideoSink sink = new VideoSink() {
        @Override
        public void onFrame(VideoFrame frame) {
            // A rotation of 90 or 270 degrees swaps the sides: a 640×480 buffer rotated by 90
            // gives width 480 and height 640, while 0 and 180 keep them.
            boolean turned = frame.getRotation() % 180 != 0;
            int width = turned ? frame.getBuffer().getHeight() : frame.getBuffer().getWidth();
            int height = turned ? frame.getBuffer().getWidth() : frame.getBuffer().getHeight();
            // Each field is read once into a local, so a concurrent setter cannot turn it null
            // between the check and the use.
            RCRTCVideoView view = videoView;
            if (view != null) {
                view.setVideoSize(width, height);
            }
            IRCRTCVideoInputFrameListener listener = frameListener;
            if (listener != null) {
                // Only size, rotation and timestamp are copied; the pixel buffer is not handed to
                // the listener.
                RCRTCRemoteVideoFrame remoteFrame = new RCRTCRemoteVideoFrame();
                remoteFrame.setWidth(width);
                remoteFrame.setHeight(height);
                remoteFrame.setRotation(frame.getRotation());
                // The timestamp stays in nanoseconds.
                remoteFrame.setTimestamp(frame.getTimestampNs());
                listener.onFrame(remoteFrame);
            }
        }
    };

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

    @Override
    public synchronized void setTrack(MediaStreamTrack track) {
        MediaStreamTrack old = getTrack();
        super.setTrack(track);
        // Only a different video track gets the sink, and it is removed from a replaced video
        // track first, so the same track never gets it twice.
        if (track instanceof VideoTrack && track != old) {
            if (old instanceof VideoTrack) {
                ((VideoTrack) old).removeSink(sink);
            }
            ((VideoTrack) track).addSink(sink);
        }
    }
}

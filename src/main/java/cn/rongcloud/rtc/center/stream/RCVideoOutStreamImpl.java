/*
 * Local video stream whose frames come from the app rather than a camera. Frames reach
 * onFrameCaptured directly, or are built there from an OES texture by writeTexture. They go to the
 * capturer observer of the attached VideoTrack's source and then to the preview view. The config's
 * size and frame rate are applied both when the config changes and when a track is attached, so
 * the order of setVideoConfig and setTrack does not matter. release disposes the lazily made
 * texture helper and drops the view.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCVideoSource;
import cn.rongcloud.rtc.api.stream.RCRTCSurfaceTextureHelper;
import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.core.CapturerObserver;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.TextureBufferImpl;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.webrtc.ILocalVideoStreamResource;

/**
 * A local video stream fed with frames: every captured frame goes to the video source of the
 * stream's track. Width and height are the first and second number of the configured resolution.
 */
public class RCVideoOutStreamImpl extends RCOutputStreamImpl
        implements RCRTCVideoOutputStream, CapturerObserver, ILocalVideoStreamResource {

    /**
     * Starts as the builder's default config; setVideoConfig ignores null, so getWidth, getHeight
     * and getVideoFps always have a config to read.
     */
    protected RCRTCVideoStreamConfig videoStreamConfig = RCRTCVideoStreamConfig.Builder.create().build();
    protected RCRTCVideoView mVideoView;
    private RCRTCSurfaceTextureHelper textureHelper;
    private IRCRTCVideoSource videoSource;

    public RCVideoOutStreamImpl(String tag, String userId) {
        super(tag, RCRTCMediaType.VIDEO, userId);
    }

    @Override
    public void setVideoConfig(RCRTCVideoStreamConfig config) {
        if (config == null) {
            return;
        }
        videoStreamConfig = config;
        // Reads the inherited track once, so a concurrent setTrack cannot change it between the
        // type check and the use; without a video track the new config waits for setTrack.
        MediaStreamTrack videoTrack = track;
        if (videoTrack instanceof VideoTrack) {
            ((VideoTrack) videoTrack).getVideoSource().adaptOutputFormat(getHeight(), getWidth(),
                    getVideoFps().getFps());
        }
    }

    @Override
    public void setTrack(MediaStreamTrack track) {
        super.setTrack(track);
        // Applies the current config to the new track's source, so a config set before the track
        // still takes effect.
        if (track instanceof VideoTrack) {
            ((VideoTrack) track).getVideoSource().adaptOutputFormat(getHeight(), getWidth(),
                    getVideoFps().getFps());
        }
    }

    public RCRTCVideoStreamConfig getVideoConfig() {
        return videoStreamConfig;
    }

    public synchronized void setVideoView(RCRTCVideoView videoView) {
        mVideoView = videoView;
    }

    public void setSource(IRCRTCVideoSource source) {
        videoSource = source;
    }

    public int getWidth() {
        return videoStreamConfig.getVideoResolution().getWidth();
    }

    public int getHeight() {
        return videoStreamConfig.getVideoResolution().getHeight();
    }

    public RCRTCParamsType.RCRTCVideoFps getVideoFps() {
        return videoStreamConfig.getVideoFps();
    }

    @Override
    public boolean isPreserved() {
        return false;
    }

    @Override
    public RCRTCStreamType getStreamType() {
        return RCRTCStreamType.NORMAL;
    }

    /**
     * Created on the first call with the stream id, then reused; synchronized so two callers get
     * the same helper, and release clears it so a later call makes a new one.
     */
    public synchronized RCRTCSurfaceTextureHelper getTextureHelper() {
        if (textureHelper == null) {
            textureHelper = RCRTCSurfaceTextureHelper.create(getStreamId());
        }
        return textureHelper;
    }

    /**
     * Feeds one OES texture frame, as drawn into the texture helper's surface.
     */
    public void writeTexture(int textureId, int width, int height, float[] transformMatrix,
                             int rotation, long timestampNs) {
        // The texture is wrapped as an OES buffer carrying the transform matrix, then takes the
        // same path as any frame given to onFrameCaptured.
        TextureBufferImpl buffer = new TextureBufferImpl(width, height,
                VideoFrame.TextureBuffer.Type.OES, textureId, transformMatrix);
        onFrameCaptured(new VideoFrame(buffer, rotation, timestampNs));
    }

    /**
     * Returns null while no video track is attached, and the capturer callbacks then do nothing
     * for the source.
     */
    private CapturerObserver sourceObserver() {
        MediaStreamTrack videoTrack = track;
        if (videoTrack instanceof VideoTrack) {
            return ((VideoTrack) videoTrack).getVideoSource().getCapturerObserver();
        }
        return null;
    }

    @Override
    public void onCapturerStarted(boolean success) {
        CapturerObserver observer = sourceObserver();
        if (observer != null) {
            observer.onCapturerStarted(success);
        }
    }

    @Override
    public void onCapturerStopped() {
        CapturerObserver observer = sourceObserver();
        if (observer != null) {
            observer.onCapturerStopped();
        }
    }

    @Override
    public void onFrameCaptured(VideoFrame videoFrame) {
        // Frames reach the source first and the preview view afterwards; with no track attached
        // the view still shows them.
        CapturerObserver observer = sourceObserver();
        if (observer != null) {
            observer.onFrameCaptured(videoFrame);
        }
        RCRTCVideoView view = mVideoView;
        if (view != null) {
            view.onFrame(videoFrame);
        }
    }

    @Override
    public void release() {
        super.release();
        RCRTCSurfaceTextureHelper helper;
        // The helper and view are taken and cleared under the lock, and the helper is disposed
        // outside it; a second release finds nothing to dispose.
        synchronized (this) {
            helper = textureHelper;
            textureHelper = null;
            mVideoView = null;
        }
        if (helper != null) {
            helper.dispose();
        }
    }
}

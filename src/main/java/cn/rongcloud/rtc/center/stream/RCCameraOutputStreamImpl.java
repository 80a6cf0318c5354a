/*
 * Wraps a camera manager as the main published video stream and puts each captured frame through
 * optional face beautification and a user frame listener before passing it on. The constructor
 * registers the stream as the manager's capture observer, so frames and capture start and stop
 * events arrive through onFrameCaptured, onCapturerStarted and onCapturerStopped. Those events go
 * first to the superclass and then to an attached tiny (low-resolution) stream, which receives the
 * same processed frame. Camera control calls are forwarded to the manager and logged through
 * ReportUtil. Once release has nulled the manager, each camera call falls back to reporting
 * CAMERA_IS_RELEASED or returning false.
 */
package cn.rongcloud.rtc.center.stream;

import android.opengl.Matrix;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCVideoOutputFrameListener;
import cn.rongcloud.rtc.api.callback.IRCRTCVideoSource;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCVideoFrame;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.config.RCVideoConfigImpl;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.NV21Buffer;
import cn.rongcloud.rtc.core.OesToRgbFilter;
import cn.rongcloud.rtc.core.RendererCommon;
import cn.rongcloud.rtc.core.TextureBufferImpl;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.module.camera.CameraManager;
import cn.rongcloud.rtc.plugin.FaceBeautifierPlugin;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.util.Map;

public class RCCameraOutputStreamImpl extends RCVideoOutStreamImpl implements RCRTCCameraOutputStream,
    RCDefaultStream {

    private static final String TAG = "RCCameraOutputStreamImpl";

    /** start Beauty add*/
    private NV21Buffer nv21Buffer; //美颜数据输入
    private TextureBufferImpl textureBuffer;
    private FaceBeautifierPlugin mBeautyPlugin;
    private OesToRgbFilter mOesToRgbFilter; //渲染图片
    private RCRTCVideoFrame mVideoFrame;   //图片数据
    private RCRTCVideoFrame tmpVideoFrame;   //美颜后图片数据
    /** end Beauty add*/

    private CameraManager mCameraManager;
    private IRCRTCVideoOutputFrameListener mVideoFrameListener;
    private RCTinyVideoOutStream mTinyVideoOutStream;
    /**
     * Preview mirroring is on by default but only takes effect with a front camera (see
     * interiorSetPreviewMirror). Encoder mirroring is off by default and is stamped onto every
     * captured frame.
     */
    private boolean mPreviewMirror = true;
    private boolean mEncoderMirror = false;
    /**
     * Default tiny-stream settings: 120–240 bitrate, 15 fps, 180x240. setTinyVideoConfig replaces
     * this only with a non-null config, so genTinyStreamConfig's fallback runs only if this public
     * field is set to null from outside.
     */
    public RCRTCVideoStreamConfig tinyVideoStreamConfig = RCRTCVideoStreamConfig.Builder.create()
            .setMinRate(120)
            .setMaxRate(240)
            .setVideoFps(RCRTCParamsType.RCRTCVideoFps.Fps_15)
            .setVideoResolution(RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_180_240)
            .build();

    /**
     * Registers this object as the capture observer so captured frames reach onFrameCaptured. The
     * stream starts DISABLED until a camera start succeeds and modifyResource is called.
     */
    public RCCameraOutputStreamImpl(String userId, CameraManager cameraManager) {
        super("RongCloudRTC", userId);
        this.mCameraManager = cameraManager;
        cameraManager.setCaptureObserver(this);
        setResourceState(RCRTCResourceState.DISABLED);
    }

    /**
     * Wraps the caller's handler so every switch result is reported. The caller is notified
     * through the engine's postCallback rather than directly on the camera thread. On success the
     * preview mirror is also recomputed for the new facing. That recompute runs in place and is
     * not posted, and it happens even when handler is null. An error only reports and forwards,
     * leaving the mirror as it was.
     */
    private CameraVideoCapturer.CameraSwitchHandler createCameraSwitchHandler(
            final CameraVideoCapturer.CameraSwitchHandler handler) {
        return new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(final boolean isFrontCamera) {
                ReportUtil.appRes(ReportUtil.TAG.SWITCHCAMERA, "code|isFront", 0, isFrontCamera);
                if (handler != null) {
                    RTCEngineImpl.getInstance().postCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onCameraSwitchDone(isFrontCamera);
                        }
                    });
                }
                interiorSetPreviewMirror(isFrontCamera);
            }

            @Override
            public void onCameraSwitchError(final String errorDescription) {
                ReportUtil.appError(ReportUtil.TAG.SWITCHCAMERA, "code|desc",
                        RTCErrorCode.UnknownError.getValue(), errorDescription);
                if (handler != null) {
                    RTCEngineImpl.getInstance().postCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onCameraSwitchError(errorDescription);
                        }
                    });
                }
            }
        };
    }

    /**
     * Picks the tiny stream's config. The stored tinyVideoStreamConfig wins whenever it is
     * non-null. Otherwise a config is derived from the main stream's resolution, with bitrates
     * taken from that tiny resolution's own bounds.
     */
    private RCRTCVideoStreamConfig genTinyStreamConfig() {
        RCRTCVideoStreamConfig config = tinyVideoStreamConfig;
        if (config == null) {
            RCRTCParamsType.RCRTCVideoResolution resolution =
                    ginTinyResolution(videoStreamConfig.getVideoResolution());
            config = RCRTCVideoStreamConfig.Builder.create()
                    .setVideoResolution(resolution)
                    .setMaxRate(resolution.getMaxBitRate())
                    .setMinRate(resolution.getMinBitRate())
                    .build();
        }
        return config;
    }

    /**
     * Maps a main resolution to a tiny one of the same aspect family. 4:3 sizes go to 180x240,
     * 16:9 sizes to 144x256, and square sizes to 180x180. Anything else, including 144x176 itself,
     * goes to 144x176. Example: RESOLUTION_720_1280 falls in the 16:9 cases and yields
     * RESOLUTION_144_256.
     */
    private RCRTCParamsType.RCRTCVideoResolution ginTinyResolution(RCRTCParamsType.RCRTCVideoResolution resolution) {
        switch (resolution) {
            case RESOLUTION_180_240:
            case RESOLUTION_240_320:
            case RESOLUTION_480_640:
            case RESOLUTION_360_480:
            case RESOLUTION_480_720:
            case RESOLUTION_720_960:
                return RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_180_240;
            case RESOLUTION_144_256:
            case RESOLUTION_180_320:
            case RESOLUTION_360_640:
            case RESOLUTION_480_848:
            case RESOLUTION_720_1280:
            case RESOLUTION_1080_1920:
                return RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_144_256;
            case RESOLUTION_180_180:
            case RESOLUTION_240_240:
            case RESOLUTION_360_360:
            case RESOLUTION_480_480:
                return RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_180_180;
            case RESOLUTION_144_176:
            default:
                return RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_144_176;
        }
    }

    /**
     * The view is mirrored only when both the camera is front-facing and preview mirroring is
     * enabled. Example: with mPreviewMirror true and the back camera active, setMirror(false) is
     * applied. Nothing happens until a view has been set, which is why setVideoView calls this
     * again.
     */
    private void interiorSetPreviewMirror(boolean isFront) {
        if (mVideoView != null) {
            mVideoView.setMirror(isFront && mPreviewMirror);
        }
    }

    /**
     * 处理视频采集数据帧
     */
    private void onProcessVideoFrame(IRCRTCVideoOutputFrameListener frameListener, VideoFrame videoFrame) {
        // With neither a listener nor a beauty plugin there is nothing to process, and the frame
        // passes through untouched with no GL work.
        if (frameListener == null && mBeautyPlugin == null) {
            return;
        }

        if (videoFrame.getBuffer() instanceof TextureBufferImpl) {
            textureBuffer = ((TextureBufferImpl) videoFrame.getBuffer());
            if (textureBuffer == null) {
                FinLog.e(TAG, "TextureBufferImpl is empty !");
            } else {
                //1.颜色空间转换 OES -> RGBA
                if (mOesToRgbFilter == null) {
                    mOesToRgbFilter = new OesToRgbFilter();
                    mOesToRgbFilter.init();
                }
                // The converter is resized on every frame so a resolution change after a camera
                // restart is handled. The camera's original matrix is passed in so the converter
                // draws the OES texture into an RGB texture.
                mOesToRgbFilter.onSizeChanged(textureBuffer.getWidth(), textureBuffer.getHeight());
                int textureId = mOesToRgbFilter.drawTexture(textureBuffer.getTextureId(), textureBuffer.getOriginalMatrix());
                //2.美颜处理 RGBA1 -> RGBA2
                if (mVideoFrame == null) {
                    mVideoFrame = new RCRTCVideoFrame();
                }
                mVideoFrame.setTextureId(textureId);
                mVideoFrame.setWidth(textureBuffer.getWidth());
                mVideoFrame.setHeight(textureBuffer.getHeight());
                mVideoFrame.setRotation(videoFrame.getRotation());
                mVideoFrame.setTimestamp(videoFrame.getTimestampNs());
                mVideoFrame.setTextureType(RCRTCVideoFrame.Type.RGB);
                mVideoFrame.setTransformMatrix(textureBuffer.getOriginalMatrix());
                // Only a non-null result rewrites the buffer. A listener that returns null leaves
                // the original OES texture and matrix in place.
                tmpVideoFrame = otherProcessFrame(mVideoFrame, FaceBeautifierPlugin.FrameType.RGB, frameListener);
                if (tmpVideoFrame != null) {
                    // Resets the buffer's original matrix array to identity in place and derives
                    // the Android transform from it. The type is then switched to RGB and the
                    // texture id to the processed one, so whatever reads this same VideoFrame
                    // afterwards gets the processed texture.
                    Matrix.setIdentityM(textureBuffer.getOriginalMatrix(), 0);
                    textureBuffer.setTransformMatrix(
                            RendererCommon.convertMatrixToAndroidGraphicsMatrix(textureBuffer.getOriginalMatrix()));
                    textureBuffer.setType(VideoFrame.TextureBuffer.Type.RGB);
                    textureBuffer.setTextureId(tmpVideoFrame.getTextureId());
                }
            }
        } else if (videoFrame.getBuffer() instanceof NV21Buffer) {
            nv21Buffer = (NV21Buffer) videoFrame.getBuffer();
            if (nv21Buffer == null) {
                FinLog.e(TAG, "NV21Buffer is empty !");
            } else {
                if (mVideoFrame == null) {
                    mVideoFrame = new RCRTCVideoFrame();
                }
                // A texture id of -1 marks this frame as CPU data only. The NV21 byte array is
                // handed to the plugin and listener as-is.
                mVideoFrame.setTextureId(-1);
                mVideoFrame.setData(nv21Buffer.getData());
                mVideoFrame.setWidth(nv21Buffer.getWidth());
                mVideoFrame.setHeight(nv21Buffer.getHeight());
                mVideoFrame.setRotation(videoFrame.getRotation());
                mVideoFrame.setTimestamp(videoFrame.getTimestampNs());
                tmpVideoFrame = otherProcessFrame(mVideoFrame, FaceBeautifierPlugin.FrameType.NV21, frameListener);
                if (tmpVideoFrame != null) {
                    // The returned byte array replaces the buffer's data, so the superclass and
                    // the tiny stream see the processed pixels.
                    nv21Buffer.setData(tmpVideoFrame.getData()); //美颜后数据
                }
            }
        }
    }

    /**
     * The beauty plugin works on the frame in place (its return value is ignored). It receives 1
     * for the front camera and 0 otherwise. The listener then sees the already beautified frame,
     * and its return value becomes the result. Without a listener the same frame object comes
     * back, so the plugin's output is still written into the buffer.
     */
    private RCRTCVideoFrame otherProcessFrame(
            RCRTCVideoFrame frame, FaceBeautifierPlugin.FrameType type, IRCRTCVideoOutputFrameListener frameListener) {
        if (mBeautyPlugin != null) {
            boolean isFrontCamera = isFrontCamera();
            mBeautyPlugin.processFrame(frame, type, isFrontCamera ? 1 : 0);
        }

        return frameListener == null ? frame : frameListener.processVideoFrame(frame);
    }

    @Override
    public boolean enableCameraTorch(boolean enable) {
        ReportUtil.appOperate(ReportUtil.TAG.SETCAMERAPARAMS, "key|value", "flash-mode", enable);
        // Returns false without touching hardware once the manager has been released. The request
        // is logged in either case.
        return mCameraManager != null && mCameraManager.enableCameraTorch(enable);
    }

    @Override
    public void enableTinyStream(boolean enbale) {
        ReportUtil.appOperate(ReportUtil.TAG.ENABLETINYSTREAM, "enbale", enbale);
        // Forwards to the engine, so the setting belongs to the engine rather than to this stream
        // instance.
        RTCEngineImpl.getInstance().setEnableTinyStream(enbale);
    }

    @Override
    public float getCameraMaxZoomFactor() {
        if (mCameraManager != null) {
            return mCameraManager.getCameraMaxZoomFactor();
        }
        // -1 signals that the camera was released, since no real zoom factor can be negative.
        return -1;
    }

    @Override
    public RCRTCVideoStreamConfig getTinyVideoConfig() {
        return tinyVideoStreamConfig;
    }

    public RCTinyVideoOutStream getTinyVideoOutStream() {
        return mTinyVideoOutStream;
    }

    @Override
    public boolean isCameraExposurePositionSupported() {
        return mCameraManager != null && mCameraManager.isCameraExposurePositionSupported();
    }

    @Override
    public boolean isCameraFocusSupported() {
        return mCameraManager != null && mCameraManager.isCameraFocusSupported();
    }

    @Override
    public boolean isCameraTorchSupported() {
        return mCameraManager != null && mCameraManager.isCameraTorchSupported();
    }

    @Override
    public boolean isCameraZoomSupported() {
        return mCameraManager != null && mCameraManager.isCameraZoomSupported();
    }

    public boolean isCapturing() {
        return (mCameraManager != null) && mCameraManager.isCapturing();
    }

    @Override
    public boolean isEncoderMirror() {
        return mEncoderMirror;
    }

    @Override
    public boolean isFrontCamera() {
        return mCameraManager != null && mCameraManager.isFrontCamera();
    }

    @Override
    public boolean isPreserved() {
        // Always true for the camera stream.
        return true;
    }

    @Override
    public boolean isPreviewMirror() {
        return mPreviewMirror;
    }

    /**
     * Muting is mirrored onto the tiny stream. The field is copied to a local first because
     * resetStream can null it on the engine thread between the check and the call.
     */
    @Override
    public synchronized void mute(boolean isMute) {
        super.mute(isMute);
        RCTinyVideoOutStream tinyVideoOutStream = mTinyVideoOutStream;
        if (tinyVideoOutStream != null) {
            tinyVideoOutStream.mute(isMute);
        }
    }

    @Override
    public void onCapturerStarted(boolean success) {
        super.onCapturerStarted(success);
        RCTinyVideoOutStream tinyVideoOutStream = mTinyVideoOutStream;
        if (tinyVideoOutStream != null) {
            tinyVideoOutStream.onCapturerStarted(success);
        }
    }

    @Override
    public void onCapturerStopped() {
        super.onCapturerStopped();
        RCTinyVideoOutStream tinyVideoOutStream = mTinyVideoOutStream;
        if (tinyVideoOutStream != null) {
            tinyVideoOutStream.onCapturerStopped();
        }
    }

    /**
     * Order matters here. The mirror flag is set and the frame is processed in place before the
     * superclass handles it, and only then is the same processed frame given to the tiny stream.
     * Both outputs therefore carry the beautified or listener-modified image.
     */
    @Override
    public void onFrameCaptured(VideoFrame videoFrame) {
        videoFrame.setMirror(mEncoderMirror);
        onProcessVideoFrame(mVideoFrameListener, videoFrame);
        super.onFrameCaptured(videoFrame);
        RCTinyVideoOutStream tinyVideoOutStream = mTinyVideoOutStream;
        if (tinyVideoOutStream != null) {
            tinyVideoOutStream.onFrameCaptured(videoFrame);
        }
    }

    @Override
    public void release() {
        // resetStream asserts the engine thread, so release must also be called there. Nulling the
        // manager makes every later camera call take its CAMERA_IS_RELEASED path. The OES
        // converter is destroyed so a later frame would build a fresh one.
        super.release();
        resetStream();
        if (mCameraManager != null) {
            mCameraManager.release();
            mCameraManager = null;
        }
        if (mOesToRgbFilter != null) {
            mOesToRgbFilter.destroy();
            mOesToRgbFilter = null;
        }
        track = null;
    }

    @Override
    public void resetStream() {
        // Must run on the engine thread. Detaches the listener and tiny stream and then stops
        // capture with no callback.
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        mVideoFrameListener = null;
        mTinyVideoOutStream = null;
        if (mCameraManager != null) {
            mCameraManager.stopCamera(null);
        }
    }

    /**
     * Deliberately empty and final, because the camera manager is the only frame source for this
     * stream.
     */
    @Override
    public final void setSource(IRCRTCVideoSource source) {
    }

    public void setBeautyPlugin(
            FaceBeautifierPlugin beautyPlugin) {
        // Takes effect on the next frame, and is started or stopped only by startCamera and
        // stopCamera calls made after it is set.
        mBeautyPlugin = beautyPlugin;
    }

    @Override
    public void setCameraDisplayOrientation(int orientation) {
        ReportUtil.appTask(ReportUtil.TAG.SETCAMERADISPLAYORIENTATION, "orientation", orientation);
        // Success is reported as soon as the manager accepts the orientation; only a released
        // manager produces an error.
        if (mCameraManager != null) {
            mCameraManager.setCameraDisplayOrientation(orientation);
            ReportUtil.appRes(ReportUtil.TAG.SETCAMERADISPLAYORIENTATION, "code", 0);
        } else {
            ReportUtil.appError(ReportUtil.TAG.SETCAMERADISPLAYORIENTATION, RTCErrorCode.CAMERA_IS_RELEASED);
        }
    }

    @Override
    public boolean setCameraExposurePositionInPreview(float x, float y) {
        ReportUtil.appTask(ReportUtil.TAG.SETCAMERAEXPOSUREPOSITIONINPREVIEW, "x|y", x, y);
        boolean result = false;
        if (mCameraManager != null) {
            // A false result is reported as CAMERA_IS_RELEASED, whether the manager is gone or it
            // rejected the position.
            result = mCameraManager.setCameraExposurePositionInPreview(x, y);
        }
        if (result) {
            ReportUtil.appRes(ReportUtil.TAG.SETCAMERAEXPOSUREPOSITIONINPREVIEW, "code", 0);
        } else {
            ReportUtil.appError(ReportUtil.TAG.SETCAMERAEXPOSUREPOSITIONINPREVIEW, RTCErrorCode.CAMERA_IS_RELEASED);
        }
        return result;
    }

    @Override
    public boolean setCameraFocusPositionInPreview(float x, float y) {
        boolean result = false;
        ReportUtil.appTask(ReportUtil.TAG.SETCAMERAFOCUSPOSITIONINPREVIEW, "x|y", x, y);
        if (mCameraManager != null) {
            // Same reporting as the exposure call: any false result is logged with
            // CAMERA_IS_RELEASED.
            result = mCameraManager.setCameraFocusPositionInPreview(x, y);
        }
        if (result) {
            ReportUtil.appRes(ReportUtil.TAG.SETCAMERAFOCUSPOSITIONINPREVIEW, "code", 0);
        } else {
            ReportUtil.appError(ReportUtil.TAG.SETCAMERAFOCUSPOSITIONINPREVIEW, RTCErrorCode.CAMERA_IS_RELEASED);
        }
        return result;
    }

    @Override
    public boolean setCameraZoomFactor(float factor) {
        ReportUtil.appOperate(ReportUtil.TAG.SETCAMERAPARAMS, "key|value", "zoom", factor);
        return mCameraManager != null && mCameraManager.setCameraZoomFactor(factor);
    }

    @Override
    public boolean setCustomizedCameraParameter(Map<String, String> params) {
        return mCameraManager != null && mCameraManager.setCameraParameter(params);
    }

    @Override
    public void setEncoderMirror(boolean isMirror) {
        // Only stored here. It is applied to each frame as it is captured in onFrameCaptured.
        mEncoderMirror = isMirror;
    }

    @Override
    public void setFrameOrientation(int orientation) {
        ReportUtil.appTask(ReportUtil.TAG.SETFRAMEORIENTATION, "orientation", orientation);
        if (mCameraManager != null) {
            mCameraManager.setFrameOrientation(orientation);
            ReportUtil.appRes(ReportUtil.TAG.SETFRAMEORIENTATION, "code", 0);
        } else {
            ReportUtil.appError(ReportUtil.TAG.SETFRAMEORIENTATION, RTCErrorCode.CAMERA_IS_RELEASED);
        }
    }

    @Override
    public void setPreviewMirror(boolean isMirror) {
        ReportUtil.appStatus(ReportUtil.TAG.SETCAMERAPREVIEWMIRROR, "mirror", isMirror);
        mPreviewMirror = isMirror;
        // Re-applies the mirror at once using the current facing, so the change shows without a
        // camera switch.
        interiorSetPreviewMirror(isFrontCamera());
    }

    @Override
    public boolean setTinyVideoConfig(RCRTCVideoStreamConfig config) {
        // Logging casts the config to RCVideoConfigImpl to format it.
        ReportUtil.libStatus(ReportUtil.TAG.SETTINYVIDEOCONFIG, "config",
                config == null ? "null" : ((RCVideoConfigImpl)config).formatLogString());
        boolean result = false;
        RCRTCParamsType.RCRTCVideoResolution videoResolution = tinyVideoStreamConfig.getVideoResolution();
        // The config is accepted when it is non-null and either its resolution differs from the
        // current tiny resolution or its frame rate differs from the main stream's frame rate. If
        // a tiny stream is attached, it is reconfigured right away.
        if (config != null && (config.getVideoResolution() != videoResolution ||
                config.getVideoFps() != videoStreamConfig.getVideoFps())) {
            result = true;
            tinyVideoStreamConfig = config;
            RCTinyVideoOutStream tinyVideoOutStream = mTinyVideoOutStream;
            if (tinyVideoOutStream != null) {
                tinyVideoOutStream.setVideoConfig(config);
            }
        } else {
            FinLog.e(TAG, "RCRTCVideoStreamConfig is null or is the same with previous settings");
        }
        return result;
    }

    public void setTinyVideoOutStream(RCTinyVideoOutStream outStream) {
        // Must run on the engine thread. A non-null stream is immediately sized from
        // genTinyStreamConfig, and passing null detaches it so frames and events stop being
        // forwarded.
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        mTinyVideoOutStream = outStream;
        if (mTinyVideoOutStream != null) {
            mTinyVideoOutStream.setResolution(genTinyStreamConfig().getVideoResolution());
        }
    }

    @Override
    public void setVideoConfig(RCRTCVideoStreamConfig config) {
        RCRTCParamsType.RCRTCVideoResolution videoResolution = videoStreamConfig.getVideoResolution();
        RCRTCParamsType.RCRTCVideoFps videoFps = videoStreamConfig.getVideoFps();
        // Nothing changes when the config is null or matches the current resolution and frame
        // rate. This also skips the restart and the engine size change below.
        if (config == null || (config.getVideoResolution() == videoResolution && config.getVideoFps() == videoFps)) {
            FinLog.e(TAG, "RCRTCVideoStreamConfig is null or is the same with previous settings");
            return;
        }
        super.setVideoConfig(config);
        RCRTCParamsType.RCRTCVideoResolution newVideoResolution = videoStreamConfig.getVideoResolution();
        RCRTCParamsType.RCRTCVideoFps newVideoFps = videoStreamConfig.getVideoFps();
        if (videoResolution != newVideoResolution || videoFps != newVideoFps) {
            // The video source is told the new output format so a running track can scale frames
            // without a camera restart. Height, width and fps come from the getters after the
            // superclass has stored the new config.
            if (track != null && track instanceof VideoTrack) {
                ((VideoTrack) track).getVideoSource().adaptOutputFormat(getHeight(), getWidth(), getVideoFps().getFps());
            }
        }
        // restart a capturing camera when the resolution grows or the frame rate changes
        if (mCameraManager != null && isCapturing()) {
            // Example: going from 480x640 to 720x1280 raises the height (480 < 720), so the camera
            // restarts. Going from 720x1280 down to 360x640 at the same fps does not restart it,
            // and only the source adaptation above applies.
            if ((videoResolution.getHeight() < newVideoResolution.getHeight()
                    || videoResolution.getWidth() < newVideoResolution.getWidth())
                    || videoFps != newVideoFps) {
                mCameraManager.restartCamera(getHeight(), getWidth(), getVideoFps().getFps());
            }
        }
        // Called on every accepted change, so the engine learns the new size even when the camera
        // is not capturing.
        RTCEngineImpl.getInstance().changeVideoSize();
    }

    @Override
    public void setVideoFrameListener(IRCRTCVideoOutputFrameListener listener) {
        // Read on every captured frame, and cleared by resetStream and
        // switchToAudienceResetStream.
        mVideoFrameListener = listener;
    }

    @Override
    public synchronized void setVideoView(RCRTCVideoView videoView) {
        super.setVideoView(videoView);
        // The mirror is re-applied because a newly attached view would otherwise keep its own
        // default mirroring.
        interiorSetPreviewMirror(isFrontCamera());
    }

    @Override
    public void startCamera(final IRCRTCResultDataCallback<Boolean> callback) {
        ReportUtil.appTask(ReportUtil.TAG.STARTCAPTURE, "cameraId", -1);
        if (mCameraManager == null) {
            ReportUtil.appError(ReportUtil.TAG.STARTCAPTURE, RTCErrorCode.CAMERA_IS_RELEASED);
            RTCEngineImpl.getInstance().onFailedCallback(
                    RTCErrorCode.CAMERA_IS_RELEASED, callback);
            return;
        }
        // Capture is requested with the stream's current height, width and fps. On success the
        // preview mirror is set for the reported facing, the resource is marked as enabled through
        // modifyResource(..., false), and then the caller is told.
        mCameraManager.startCamera(getHeight(), getWidth(), getVideoFps().getFps(), new IRCRTCResultDataCallback<Boolean>() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.appError(ReportUtil.TAG.STARTCAPTURE, errorCode);
                RTCEngineImpl.getInstance().onFailedCallback(errorCode, callback);
            }

            @Override
            public void onSuccess(Boolean isFrontCamera) {
                ReportUtil.appRes(ReportUtil.TAG.STARTCAPTURE, "isFront", isFrontCamera);
                interiorSetPreviewMirror(isFrontCamera);
                RTCEngineImpl.getInstance().modifyResource(RCCameraOutputStreamImpl.this, false);
                RTCEngineImpl.getInstance().onSuccessCallback(isFrontCamera, callback);
            }
        });

        /** start Beauty add*/
        if (mBeautyPlugin != null) {
            // The plugin is started right after the request is issued, without waiting for the
            // asynchronous start to succeed, and even if it later fails.
            mBeautyPlugin.start();
        }
        /** end Beauty add*/
    }

    @Override
    public void startCamera(int id, boolean mirror, final IRCRTCResultDataCallback<Boolean> callback) {
        ReportUtil.appTask(ReportUtil.TAG.STARTCAPTURE, "cameraId|mirror", id, mirror);
        if (mCameraManager == null) {
            ReportUtil.appError(ReportUtil.TAG.STARTCAPTURE, RTCErrorCode.CAMERA_IS_RELEASED);
            RTCEngineImpl.getInstance().onFailedCallback(
                    RTCErrorCode.CAMERA_IS_RELEASED, callback);
            return;
        }
        // The mirror preference is stored before starting, so the success handler's
        // interiorSetPreviewMirror uses the caller's choice. It is also applied immediately to any
        // view that is already set.
        this.setPreviewMirror(mirror);
        mCameraManager.startCamera(id, getHeight(), getWidth(), getVideoFps().getFps(), new IRCRTCResultDataCallback<Boolean>() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.appError(ReportUtil.TAG.STARTCAPTURE, errorCode);
                RTCEngineImpl.getInstance().onFailedCallback(errorCode, callback);
            }

            @Override
            public void onSuccess(Boolean isFrontCamera) {
                ReportUtil.appRes(ReportUtil.TAG.STARTCAPTURE, "isFront", isFrontCamera);
                // Unlike the parameterless overload, this one notifies the caller before updating
                // the mirror and the resource state.
                RTCEngineImpl.getInstance().onSuccessCallback(isFrontCamera, callback);
                interiorSetPreviewMirror(isFrontCamera);
                RTCEngineImpl.getInstance().modifyResource(RCCameraOutputStreamImpl.this, false);
            }
        });
        /** start Beauty add*/
        if (mBeautyPlugin != null) {
            mBeautyPlugin.start();
        }
        /** end Beauty add*/
    }

    @Override
    public void stopCamera() {
        // Convenience overload that stops capture with no result callback.
        stopCamera(null);
    }

    @Override
    public void stopCamera(IRCRTCResultCallback callback) {
        ReportUtil.appTask(ReportUtil.TAG.STOPCAPTURE, "disable", true);
        if (mCameraManager != null) {
            mCameraManager.stopCamera(callback);
            // The resource is marked disabled right after the stop request, without waiting for
            // the manager's callback.
            RTCEngineImpl.getInstance().modifyResource(this, true);
            ReportUtil.appRes(ReportUtil.TAG.STOPCAPTURE, "code", 0);
        } else {
            if (callback != null) {
                // On this path the callback is called directly on the current thread, not posted
                // through the engine.
                callback.onFailed(RTCErrorCode.CAMERA_IS_RELEASED);
            }
            ReportUtil.appError(ReportUtil.TAG.STOPCAPTURE, "code|desc", RTCErrorCode.CAMERA_IS_RELEASED.getValue(), RTCErrorCode.CAMERA_IS_RELEASED.getReason());
        }
        /** start Beauty add*/
        if (mBeautyPlugin != null) {
            // The plugin is stopped even when the manager was already released.
            mBeautyPlugin.stop();
        }
        /** end Beauty add*/
    }

    @Override
    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
        ReportUtil.appTask(ReportUtil.TAG.SWITCHCAMERA, "cameraId", -1);
        if (mCameraManager != null) {
            // The caller's handler is wrapped so the result is reported, the mirror follows the
            // new facing, and the caller is notified on the engine's callback path.
            mCameraManager.switchCamera(createCameraSwitchHandler(handler));
        } else {
            ReportUtil.appError(ReportUtil.TAG.SWITCHCAMERA, RTCErrorCode.CAMERA_IS_RELEASED);
            if (handler != null) {
                // Even with no camera, the error is posted rather than called inline, so callers
                // get the same asynchronous delivery as a real switch failure.
                RTCEngineImpl.getInstance().postCallback(new Runnable() {
                    @Override
                    public void run() {
                        handler.onCameraSwitchError(RTCErrorCode.CAMERA_IS_RELEASED.getReason());
                    }
                });
            }
        }
    }

    @Override
    public void switchCamera(int id, boolean mirror, CameraVideoCapturer.CameraSwitchHandler handler) {
        ReportUtil.appTask(ReportUtil.TAG.SWITCHCAMERA, "cameraId", -1);
        if (mCameraManager != null) {
            // The mirror flag is passed to the manager. The wrapper's success path still
            // recomputes the preview mirror from mPreviewMirror and the new facing.
            mCameraManager.switchCamera(id, mirror, createCameraSwitchHandler(handler));
        } else {
            ReportUtil.appError(ReportUtil.TAG.SWITCHCAMERA, RTCErrorCode.CAMERA_IS_RELEASED);
            if (handler != null) {
                RTCEngineImpl.getInstance().postCallback(new Runnable() {
                    @Override
                    public void run() {
                        handler.onCameraSwitchError(RTCErrorCode.CAMERA_IS_RELEASED.getReason());
                    }
                });
            }
        }
    }

    public void switchToAudienceResetStream() {
        // Performs the same detach-and-stop as resetStream but nulls the tiny stream before the
        // listener. It is also restricted to the engine thread.
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        mTinyVideoOutStream = null;
        mVideoFrameListener = null;
        if (mCameraManager != null) {
            mCameraManager.stopCamera(null);
        }
    }
}

/*
 * Declares the camera capture stream: starting, stopping and switching cameras, an optional tiny
 * stream with its own config, separate mirroring for preview and encoder, and orientation
 * settings. It also covers hardware controls such as torch, zoom, focus and exposure. Each
 * boolean-returning control pairs with an is...Supported query that callers can check first.
 */
package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCVideoOutputFrameListener;
import cn.rongcloud.rtc.core.CameraVideoCapturer;

import java.util.Map;

public interface RCRTCCameraOutputStream extends RCRTCVideoOutputStream {

    void startCamera(IRCRTCResultDataCallback<Boolean> callback);

    /**
     * Overload that also picks the camera id and mirroring; the shorter form leaves both to the
     * implementation.
     */
    void startCamera(int cameraId, boolean mirror, IRCRTCResultDataCallback<Boolean> callback);

    void stopCamera();

    void stopCamera(IRCRTCResultCallback callback);

    void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler);

    void switchCamera(int cameraId, boolean mirror, CameraVideoCapturer.CameraSwitchHandler handler);

    boolean isFrontCamera();

    void enableTinyStream(boolean enable);

    /**
     * Returns a boolean so the implementation can refuse a config; getTinyVideoConfig reads back
     * what was kept.
     */
    boolean setTinyVideoConfig(RCRTCVideoStreamConfig config);

    RCRTCVideoStreamConfig getTinyVideoConfig();

    void setVideoFrameListener(IRCRTCVideoOutputFrameListener listener);

    void setPreviewMirror(boolean mirror);

    boolean isPreviewMirror();

    void setEncoderMirror(boolean mirror);

    boolean isEncoderMirror();

    void setCameraDisplayOrientation(int orientation);

    void setFrameOrientation(int orientation);

    boolean isCameraTorchSupported();

    boolean enableCameraTorch(boolean enable);

    boolean isCameraZoomSupported();

    float getCameraMaxZoomFactor();

    boolean setCameraZoomFactor(float factor);

    boolean isCameraFocusSupported();

    boolean setCameraFocusPositionInPreview(float x, float y);

    boolean isCameraExposurePositionSupported();

    boolean setCameraExposurePositionInPreview(float x, float y);

    boolean setCustomizedCameraParameter(Map<String, String> params);
}

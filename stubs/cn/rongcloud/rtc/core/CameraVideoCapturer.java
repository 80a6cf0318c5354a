// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

import android.graphics.Rect;

import java.util.Map;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraDisconnected();

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();

        void onCameraStarted();
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(String cameraName, CameraSwitchHandler switchEventsHandler);

    boolean enableCameraTorch(boolean enable);

    Rect getAdaptedFrameSize();

    float getCameraMaxZoomFactor();

    boolean isAreaExposureSupported();

    boolean isAreaFocusSupported();

    boolean isCameraTorchSupported();

    boolean isCameraZoomSupported();

    boolean startExposureOn(float x, float y);

    boolean startFocusOn(float x, float y);

    boolean setCameraParameter(Map<String, String> params);

    boolean setCameraZoomFactor(float zoomFactor);
}

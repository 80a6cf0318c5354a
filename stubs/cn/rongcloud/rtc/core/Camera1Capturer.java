// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Unlike the library's camera capturer, this one never reports onCameraFreezed when frames stop
 * arriving; CameraEventsHandler declares it, but nothing here calls it.
 */
public class Camera1Capturer implements CameraVideoCapturer {
    private static final String TAG = "Camera1Capturer";
    private static final int NUMBER_OF_CAPTURE_BUFFERS = 3;

    private final CameraEventsHandler eventsHandler;
    private final boolean captureToTexture;
    private volatile String cameraName;
    private SurfaceTextureHelper surfaceTextureHelper;
    private Handler cameraThreadHandler;
    private CapturerObserver capturerObserver;
    private Camera camera;
    private Camera.CameraInfo cameraInfo;
    private int requestedWidth;
    private int requestedHeight;
    private int requestedFps;
    private int cameraOrientation;
    private int frameOrientation;
    private int frameWidth;
    private int frameHeight;
    private boolean firstFrameReported;

    public Camera1Capturer(String cameraName, CameraEventsHandler eventsHandler, boolean captureToTexture) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
        this.captureToTexture = captureToTexture;
    }

    public String getCameraName() {
        return cameraName;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.cameraThreadHandler = surfaceTextureHelper.getHandler();
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(final int width, final int height, final int framerate, final int cameraOrientation, final int frameOrientation) {
        cameraThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                requestedWidth = width;
                requestedHeight = height;
                requestedFps = framerate;
                Camera1Capturer.this.cameraOrientation = cameraOrientation;
                Camera1Capturer.this.frameOrientation = frameOrientation;
                closeCamera();
                if (openCamera()) {
                    capturerObserver.onCapturerStarted(true);
                    eventsHandler.onCameraStarted();
                } else {
                    capturerObserver.onCapturerStarted(false);
                }
            }
        });
    }

    @Override
    public void stopCapture(final IRCRTCResultCallback callback) throws InterruptedException {
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                boolean wasOpen = camera != null;
                closeCamera();
                if (wasOpen) {
                    capturerObserver.onCapturerStopped();
                    eventsHandler.onCameraClosed();
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    @Override
    public void switchCamera(final String cameraName, final CameraSwitchHandler switchEventsHandler) {
        cameraThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                String target = cameraName;
                if (target == null) {
                    int count = Camera.getNumberOfCameras();
                    int index = Camera1Enumerator.getCameraIndex(Camera1Capturer.this.cameraName);
                    target = count > 0 ? Camera1Enumerator.getDeviceName((index + 1) % count) : null;
                }
                if (target == null || Camera1Enumerator.getCameraIndex(target) < 0) {
                    if (switchEventsHandler != null) {
                        switchEventsHandler.onCameraSwitchError("No camera to switch to: " + cameraName);
                    }
                    return;
                }
                if (camera == null) {
                    if (switchEventsHandler != null) {
                        switchEventsHandler.onCameraSwitchError("Camera is not capturing");
                    }
                    return;
                }
                closeCamera();
                Camera1Capturer.this.cameraName = target;
                if (openCamera()) {
                    if (switchEventsHandler != null) {
                        switchEventsHandler.onCameraSwitchDone(
                                cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
                    }
                } else if (switchEventsHandler != null) {
                    switchEventsHandler.onCameraSwitchError("Failed to open " + target);
                }
            }
        });
    }

    @Override
    public void dispose() {
        try {
            runOnCameraThread(new Runnable() {
                @Override
                public void run() {
                    closeCamera();
                }
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void runOnCameraThread(Runnable task) throws InterruptedException {
        if (cameraThreadHandler == null || cameraThreadHandler.getLooper().getThread() == Thread.currentThread()) {
            task.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        final Runnable inner = task;
        boolean posted = cameraThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    inner.run();
                } finally {
                    done.countDown();
                }
            }
        });
        if (posted) {
            done.await();
        }
    }

    /**
     * Opens the camera in a single attempt and reports onCameraError on failure, whereas the
     * library retries a failed open a few times after a short delay before giving up.
     */
    private boolean openCamera() {
        int index = Camera1Enumerator.getCameraIndex(cameraName);
        eventsHandler.onCameraOpening(cameraName);
        try {
            if (index < 0) {
                throw new RuntimeException("Unknown camera " + cameraName);
            }
            Camera opened = Camera.open(index);
            if (opened == null) {
                throw new RuntimeException("Camera.open returned null for " + cameraName);
            }
            synchronized (this) {
                camera = opened;
            }
            cameraInfo = Camera1Enumerator.getCameraInfo(index);
            Camera.Parameters parameters = opened.getParameters();
            Camera.Size size = closestSize(parameters.getSupportedPreviewSizes(), requestedWidth, requestedHeight);
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            int[] range = fpsRange(parameters.getSupportedPreviewFpsRange(), requestedFps);
            if (range != null) {
                parameters.setPreviewFpsRange(range[0], range[1]);
            }
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            opened.setParameters(parameters);
            opened.setDisplayOrientation(cameraOrientation);
            opened.setPreviewTexture(surfaceTextureHelper.getSurfaceTexture());
            Camera.Size actual = opened.getParameters().getPreviewSize();
            frameWidth = actual != null ? actual.width : requestedWidth;
            frameHeight = actual != null ? actual.height : requestedHeight;
            if (!captureToTexture) {
                int bufferSize = frameWidth * frameHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
                for (int i = 0; i < NUMBER_OF_CAPTURE_BUFFERS; i++) {
                    opened.addCallbackBuffer(new byte[bufferSize]);
                }
            }
            opened.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(int error, Camera cam) {
                    if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                        eventsHandler.onCameraDisconnected();
                    } else {
                        eventsHandler.onCameraError("Camera error: " + error);
                    }
                }
            });
            if (captureToTexture) {
                surfaceTextureHelper.setTextureSize(frameWidth, frameHeight);
                final Camera textureCamera = opened;
                surfaceTextureHelper.startListening(new SurfaceTextureHelper.OnTextureFrameAvailableListener() {
                    @Override
                    public void onTextureFrameAvailable(int oesTextureId, float[] transformMatrix, long timestampNs) {
                        if (textureCamera == camera) {
                            onCapturedFrame(new TextureBufferImpl(frameWidth, frameHeight,
                                    VideoFrame.TextureBuffer.Type.OES, oesTextureId, transformMatrix), timestampNs);
                        }
                    }
                });
            } else {
                opened.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera cam) {
                        onFrame(data, cam);
                    }
                });
            }
            firstFrameReported = false;
            opened.startPreview();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "openCamera failed: " + e);
            closeCamera();
            eventsHandler.onCameraError(String.valueOf(e.getMessage()));
            return false;
        }
    }

    private void closeCamera() {
        Camera current;
        synchronized (this) {
            current = camera;
            camera = null;
        }
        if (current == null) {
            return;
        }
        if (captureToTexture) {
            surfaceTextureHelper.stopListening();
        }
        try {
            current.setPreviewCallbackWithBuffer(null);
            current.stopPreview();
        } catch (RuntimeException e) {
            Log.e(TAG, "stopPreview failed: " + e);
        } finally {
            current.release();
        }
    }

    private void onFrame(byte[] data, Camera cam) {
        if (cam != camera || data == null) {
            return;
        }
        onCapturedFrame(new NV21Buffer(data, frameWidth, frameHeight), SystemClock.elapsedRealtimeNanos());
        cam.addCallbackBuffer(data);
    }

    private void onCapturedFrame(VideoFrame.Buffer buffer, long timestampNs) {
        if (!firstFrameReported) {
            firstFrameReported = true;
            eventsHandler.onFirstFrameAvailable();
        }
        int rotation = frameOrientation >= 0 ? frameOrientation : (cameraInfo != null ? cameraInfo.orientation : 0);
        capturerObserver.onFrameCaptured(new VideoFrame(buffer, rotation, timestampNs));
    }

    private static Camera.Size closestSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Camera.Size best = sizes.get(0);
        long bestDiff = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            long diff = Math.abs(size.width - width) + Math.abs(size.height - height);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = size;
            }
        }
        return best;
    }

    private static int[] fpsRange(List<int[]> ranges, int fps) {
        if (ranges == null || ranges.isEmpty()) {
            return null;
        }
        int[] best = ranges.get(0);
        int target = fps * 1000;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(range[1] - target) + (range[0] > target ? range[0] - target : 0);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = range;
            }
        }
        return best;
    }

    private synchronized Camera.Parameters parameters() {
        if (camera == null) {
            return null;
        }
        try {
            return camera.getParameters();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private synchronized boolean apply(Camera.Parameters parameters) {
        if (camera == null || parameters == null) {
            return false;
        }
        try {
            camera.setParameters(parameters);
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "setParameters failed: " + e);
            return false;
        }
    }

    @Override
    public boolean enableCameraTorch(boolean enable) {
        Camera.Parameters parameters = parameters();
        if (parameters == null || !isCameraTorchSupported()) {
            return false;
        }
        parameters.setFlashMode(enable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        return apply(parameters);
    }

    @Override
    public Rect getAdaptedFrameSize() {
        return new Rect(0, 0, frameWidth, frameHeight);
    }

    @Override
    public float getCameraMaxZoomFactor() {
        Camera.Parameters parameters = parameters();
        if (parameters == null || !parameters.isZoomSupported()) {
            return -1f;
        }
        List<Integer> ratios = parameters.getZoomRatios();
        return ratios == null || ratios.isEmpty() ? 1f : ratios.get(parameters.getMaxZoom()) / 100f;
    }

    @Override
    public boolean isAreaExposureSupported() {
        Camera.Parameters parameters = parameters();
        return parameters != null && parameters.getMaxNumMeteringAreas() > 0;
    }

    @Override
    public boolean isAreaFocusSupported() {
        Camera.Parameters parameters = parameters();
        return parameters != null && parameters.getMaxNumFocusAreas() > 0;
    }

    @Override
    public boolean isCameraTorchSupported() {
        Camera.Parameters parameters = parameters();
        List<String> modes = parameters != null ? parameters.getSupportedFlashModes() : null;
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Override
    public boolean isCameraZoomSupported() {
        Camera.Parameters parameters = parameters();
        return parameters != null && parameters.isZoomSupported();
    }

    @Override
    public boolean startExposureOn(float x, float y) {
        Camera.Parameters parameters = parameters();
        if (parameters == null || parameters.getMaxNumMeteringAreas() <= 0) {
            return false;
        }
        parameters.setMeteringAreas(area(x, y));
        return apply(parameters);
    }

    @Override
    public boolean startFocusOn(float x, float y) {
        Camera.Parameters parameters = parameters();
        if (parameters == null || parameters.getMaxNumFocusAreas() <= 0) {
            return false;
        }
        parameters.setFocusAreas(area(x, y));
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        return apply(parameters);
    }

    private static List<Camera.Area> area(float x, float y) {
        int cx = (int) (Math.max(0f, Math.min(1f, x)) * 2000) - 1000;
        int cy = (int) (Math.max(0f, Math.min(1f, y)) * 2000) - 1000;
        int left = Math.min(800, Math.max(-1000, cx - 100));
        int top = Math.min(800, Math.max(-1000, cy - 100));
        List<Camera.Area> areas = new ArrayList<>();
        areas.add(new Camera.Area(new Rect(left, top, left + 200, top + 200), 1000));
        return areas;
    }

    @Override
    public boolean setCameraParameter(Map<String, String> params) {
        Camera.Parameters parameters = parameters();
        if (parameters == null || params == null) {
            return false;
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            parameters.set(entry.getKey(), entry.getValue());
        }
        return apply(parameters);
    }

    @Override
    public boolean setCameraZoomFactor(float zoomFactor) {
        Camera.Parameters parameters = parameters();
        if (parameters == null || !parameters.isZoomSupported()) {
            return false;
        }
        List<Integer> ratios = parameters.getZoomRatios();
        int zoom = 0;
        if (ratios != null) {
            for (int i = 0; i < ratios.size() && i <= parameters.getMaxZoom(); i++) {
                if (ratios.get(i) <= zoomFactor * 100) {
                    zoom = i;
                }
            }
        }
        parameters.setZoom(zoom);
        return apply(parameters);
    }
}

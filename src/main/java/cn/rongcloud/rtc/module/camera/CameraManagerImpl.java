/*
 * Wraps a single camera capturer behind the CameraManager calls: it picks a device through a
 * Camera1Enumerator, creates and initializes the capturer on a SurfaceTextureHelper, and forwards
 * frames to whichever CapturerObserver is currently set. The start, stop, switch, restart and
 * release calls post their work to the helper's handler, so creation, disposal and changes to the
 * list of waiting start callbacks happen in that queued order. Start callbacks are collected in a
 * list and drained once, with success when the camera reports it started and with an error code
 * when creation or opening fails. The getters and parameter setters run on the caller's thread and
 * return false, null or -1 when no capturer exists.
 */
package cn.rongcloud.rtc.module.camera;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RCRTCVideoEventCode;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.core.Camera1Capturer;
import cn.rongcloud.rtc.core.Camera1Enumerator;
import cn.rongcloud.rtc.core.CameraEnumerator;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.CapturerObserver;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.SurfaceTextureHelper;
import cn.rongcloud.rtc.core.VideoCapturer;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * camera 管理类
 * 内部只保留一个videoCapturer对象
 */
public class CameraManagerImpl implements CameraManager {
    private final String TAG = "CameraManagerImpl";
    /**
     * The one live capturer; it is replaced only when a different explicit camera id is requested,
     * and it is set to null when creation fails or release runs.
     */
    private CameraVideoCapturer videoCapturer;
    /**
     * Supplies both the capture surface and the thread that every posted task runs on.
     */
    private SurfaceTextureHelper surfaceTextureHelper;
    private CapturerObserver mCapturerObserver;
    private CameraEnumerator mCameraEnumerator;
    private Handler cameraThreadHandler;
    /**
     * Refreshed each time a capturer is created; switching is refused while it is below 2, so it
     * stays 0 until the first start.
     */
    private int numberOfCameras;
    /**
     * Set true only by the onCameraStarted event and cleared on close, disconnect, error, stop and
     * release; isCapturing reports it.
     */
    private boolean mCameraStarted;

    /**
     * Both orientations are read only when startCapture is called, so changing them affects the
     * next start or restart, not a running capture.
     */
    private int mFrameOrientation = -1;
    private int mCameraOrientation = 0;
    /**
     * 缓存的开启回调
     */
    private List<IRCRTCResultDataCallback<Boolean>> mStartCameraCallbackList;

    private Context mContext;

    /**
     * The enumerator and the texture helper are built here, so the camera thread exists before any
     * call can post to it.
     */
    public CameraManagerImpl(final boolean isCaptureToTextureAvailable, EglBase.Context sharedContext, Context context) {
        FinLog.d(TAG, "videoConfig: isCaptureToTextureAvailable :" + isCaptureToTextureAvailable);
        mCameraEnumerator = new Camera1Enumerator(isCaptureToTextureAvailable);

        // The helper's handler thread, named here, becomes the queue for all posted camera work.
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", sharedContext);
        cameraThreadHandler = surfaceTextureHelper.getHandler();

        mStartCameraCallbackList = new ArrayList<>();
        mContext = context;
    }

    /**
     * <p>
     * create camera video capture
     * if cameraId is {@link #DEFAULT_CAMERAID}, a front facing camera is preferred,
     * otherwise any other camera is used.
     * </p>
     *
     * @param cameraId current camera id
     * @return the camera video capture, can be null
     */
    private CameraVideoCapturer createCameraCapture(int cameraId) {
        // Null only after release, so a start attempted after release fails the waiting callbacks
        // with CAMERA_IS_RELEASED.
        if (null == mCameraEnumerator) {
            onStartCameraFailed(RTCErrorCode.CAMERA_IS_RELEASED);
            return null;
        }

        final String[] deviceNames = mCameraEnumerator.getDeviceNames();
        numberOfCameras = deviceNames.length;

        FinLog.v(TAG, "Looking for front facing cameras. numberOfCameras = " + numberOfCameras);

        String currentCameraId = null;
        // An explicit id must map to a device name; for example an id with no matching device
        // yields an empty name and fails with CAMERA_ID_NOT_AVAILABLE instead of falling back to
        // another camera.
        if (cameraId != DEFAULT_CAMERAID) {
            currentCameraId = Camera1Enumerator.getDeviceName(cameraId);
            if (TextUtils.isEmpty(currentCameraId)) {
                FinLog.d(TAG, "createCameraCapture: cameraId not available, cameraId is " + cameraId);
                onStartCameraFailed(RTCErrorCode.CAMERA_ID_NOT_AVAILABLE);
                return null;
            }
        }

        if (!TextUtils.isEmpty(currentCameraId)) {
            return onCreateCapturer(currentCameraId);
        } else {
            // First, try to find front facing camera
            for (String deviceName : deviceNames) {
                if (mCameraEnumerator.isFrontFacing(deviceName)) {
                    FinLog.v(TAG, "Creating front facing camera capturer. deviceName : " + deviceName);
                    return onCreateCapturer(deviceName);
                }
            }
            FinLog.v(TAG, "Looking for other cameras.");
            // Front facing camera not found, try something else
            for (String deviceName : deviceNames) {
                if (!mCameraEnumerator.isFrontFacing(deviceName)) {
                    FinLog.v(TAG, "Creating other camera capturer.");
                    return onCreateCapturer(deviceName);
                }
            }
        }
        // Reached only when the device list is empty, since the two loops together cover every
        // device.
        FinLog.e(TAG, "No camera found for this device!");
        onStartCameraFailed(RTCErrorCode.NO_CAMERA_DEVICE);
        return null;
    }

    /**
     * execute the runnable to camera thread.
     *
     * @param runnable runnable
     */
    private void execute(Runnable runnable) {
        // Posting keeps camera work on one thread; a task posted from that thread itself runs
        // after everything already queued.
        cameraThreadHandler.post(runnable);
    }


    /**
     * 处理摄像头开启的回调
     */
    private void onCallbackCameraStart() {
        // Draining is posted instead of run at once, so it runs on the camera thread whichever
        // thread reported the start, and any callback queued before it runs gets the result too.
        execute(new Runnable() {
            @Override
            public void run() {
                for (IRCRTCResultDataCallback<Boolean> callback : mStartCameraCallbackList) {
                    if (null != callback) {
                        // Success carries whether the active camera is front-facing, computed when
                        // the task runs.
                        callback.onSuccess(isFrontCamera());
                    }
                }
                // Clearing after the loop means each queued callback is answered once; later
                // starts begin with an empty list.
                mStartCameraCallbackList.clear();
            }
        });
    }

    /**
     * create the camera video capturer and initialize it.
     *
     * @param deviceName deviceName
     * @return camera video capturer
     */
    private CameraVideoCapturer onCreateCapturer(String deviceName) {

        // The events handler keeps mCameraStarted in step with the device and turns the open
        // result into the queued start callbacks.
        CameraVideoCapturer capturer = mCameraEnumerator.createCapturer(deviceName, new CameraVideoCapturer.CameraEventsHandler() {

            @Override
            public void onCameraClosed() {
                FinLog.v(TAG, "onCameraClosed");
                mCameraStarted = false;
            }

            @Override
            public void onCameraDisconnected() {
                FinLog.v(TAG, "onCameraDisconnected");
                // A disconnect also reports an interruption event to the engine, while a close
                // only clears the flag.
                mCameraStarted = false;
                // camera interruption
                RTCEngineImpl.getInstance().engineLocalVideoEventNotify(RCRTCVideoEventCode.IN_INTERRUPTION);
            }

            @Override
            public void onCameraError(String errorDescription) {
                FinLog.v(TAG, "onCameraError: " + errorDescription);
                mCameraStarted = false;
                // An open error fails every waiting start callback right here, on whatever thread
                // delivers the error.
                onStartCameraFailed(RTCErrorCode.OPEN_CAMERA_FAILED);
            }

            @Override
            public void onCameraFreezed(String errorDescription) {
                FinLog.v(TAG, "onCameraFreezed: " + errorDescription);
            }

            @Override
            public void onCameraOpening(String cameraName) {
                FinLog.v(TAG, "onCameraOpening: " + cameraName);
            }

            @Override
            public void onCameraStarted() {
                FinLog.v(TAG, "onCameraStarted");
                mCameraStarted = true;
                // This success path is the only place mCameraStarted becomes true.
                onCallbackCameraStart();
            }

            @Override
            public void onFirstFrameAvailable() {
                FinLog.v(TAG, "onFirstFrameAvailable");
            }
        });


        // The observer given to the capturer never changes; each call reads mCapturerObserver into
        // a local first, so setCaptureObserver can swap or clear it at any time and frames are
        // simply dropped while it is null.
        capturer.initialize(surfaceTextureHelper, mContext, new CapturerObserver() {
            @Override
            public void onCapturerStarted(boolean success) {
                CapturerObserver observer = mCapturerObserver;
                if (observer != null) {
                    observer.onCapturerStarted(success);
                }
            }

            @Override
            public void onCapturerStopped() {
                CapturerObserver observer = mCapturerObserver;
                if (observer != null) {
                    observer.onCapturerStopped();
                }
            }

            @Override
            public void onFrameCaptured(VideoFrame videoFrame) {
                CapturerObserver observer = mCapturerObserver;
                if (observer != null) {
                    observer.onFrameCaptured(videoFrame);
                }
            }
        });

        return capturer;
    }

    @Override
    public boolean enableCameraTorch(boolean enable) {
        // Short-circuits to false when no capturer exists, so the capturer is never asked.
        return null != videoCapturer && videoCapturer.enableCameraTorch(enable);
    }

    @Override
    public Rect getAdaptedFrameSize() {
        return null != videoCapturer ? videoCapturer.getAdaptedFrameSize() : null;
    }

    @Override
    public float getCameraMaxZoomFactor() {
        // -1 signals that no capturer exists, matching the interface contract for an unopened
        // camera.
        return null != videoCapturer ? videoCapturer.getCameraMaxZoomFactor() : -1f;
    }

    @Override
    public boolean isCameraExposurePositionSupported() {
        return null != videoCapturer && videoCapturer.isAreaExposureSupported();
    }

    @Override
    public boolean isCameraFocusSupported() {
        return null != videoCapturer && videoCapturer.isAreaFocusSupported();
    }

    @Override
    public boolean isCameraTorchSupported() {
        return null != videoCapturer && videoCapturer.isCameraTorchSupported();
    }

    @Override
    public boolean isCameraZoomSupported() {
        return null != videoCapturer && videoCapturer.isCameraZoomSupported();
    }

    @Override
    public boolean isCapturing() {
        return mCameraStarted;
    }

    /**
     * start the camera with specified camera id
     * <p>
     * if camera already started, just will call back to caller.
     * <br/>
     * the callbacks stored in the list get the result after the camera start success or failed.
     * </p>
     *
     * @param cameraId   specified camera id
     * @param width      video width
     * @param height     video height
     * @param fps        video fps
     */
    private void onStartCamera(int cameraId, int width, int height, int fps) {
        if (null == mCameraEnumerator) {
            onStartCameraFailed(RTCErrorCode.CAMERA_IS_RELEASED);
            return;
        }
        // When the camera already runs, the new callbacks are answered with success and no second
        // startCapture is issued, even if a different camera id or size was requested.
        if (isCapturing()) {
            onCallbackCameraStart();
            return;
        }
        CameraVideoCapturer newCapture = this.videoCapturer;
        if (null != newCapture) {
            String currentCameraId = null;
            // With the default id, currentCameraId stays null, so an existing capturer is kept
            // whatever camera it uses; for example after starting camera 1, a default start reuses
            // camera 1.
            if (cameraId != DEFAULT_CAMERAID) {
                currentCameraId = Camera1Enumerator.getDeviceName(cameraId);
            }
            // 当前video capturer已经存在，且需要的摄像头id与当前是一致的，不需要重新创建
            if (!TextUtils.isEmpty(currentCameraId) &&
                    !TextUtils.equals(((Camera1Capturer) newCapture).getCameraName(), currentCameraId)) {
                newCapture = createCameraCapture(cameraId);
            }
        } else {
            // video be release
            newCapture = createCameraCapture(cameraId);
        }

        // If creation failed, this clears the reference to any previous capturer as well. A
        // replaced capturer is disposed.
        if (null != this.videoCapturer && newCapture != this.videoCapturer) {
            this.videoCapturer.dispose();
        }
        this.videoCapturer = newCapture;
        if (null == this.videoCapturer) {
            // onStartCameraFailed have be call in #createCameraCapture
            return;
        }
        // Orientation values stored by the setters are handed over here; the result arrives later
        // through onCameraStarted or onCameraError.
        this.videoCapturer.startCapture(width, height, fps, mCameraOrientation, mFrameOrientation);
    }

    /**
     * 通用的摄像头开启失败回调
     */
    private void onStartCameraFailed(RTCErrorCode errorCode) {
        FinLog.e(TAG, "onStartCameraFailed: " + errorCode);
        // Runs on the caller's thread, unlike the success path which is posted.
        for (IRCRTCResultDataCallback<Boolean> callback : mStartCameraCallbackList) {
            if (null != callback) {
                callback.onFailed(errorCode);
            }
        }
        mStartCameraCallbackList.clear();
    }

    /**
     * stop the camera capture without releasing the capturer
     */
    private void onStopCamera(IRCRTCResultCallback cb) {
        // The flag is cleared before stopCapture, so isCapturing is false even if stopping then
        // fails.
        mCameraStarted = false;
        VideoCapturer videoCapturer = this.videoCapturer;
        if (null != videoCapturer) {
            try {
                videoCapturer.stopCapture(cb);
            } catch (InterruptedException e) {
                if (null != cb) {
                    cb.onFailed(RTCErrorCode.STOP_CAMERA_FAILED);
                }
                // Restores the interrupt status that catching InterruptedException cleared, after
                // the callback has been told of the failure.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }

        } else {
            if (null != cb) {
                // Reached when the capturer was released or never created.
                cb.onFailed(RTCErrorCode.CAMERA_IS_RELEASED);
            }
        }

    }

    /**
     * switch camera on the camera thread.
     * fails if the camera isn't capturing or fewer than two cameras are available.
     *
     * @param cameraId camera id
     * @param handler  CameraSwitchHandler
     */
    private void onSwitchCamera(final int cameraId, final CameraVideoCapturer.CameraSwitchHandler handler) {
        // The capturer is captured when this method runs, and the check below runs in a second
        // posted task, so tasks queued in between (such as a stop) are seen by isCapturing but a
        // replaced capturer is not.
        final CameraVideoCapturer videoCapturer = this.videoCapturer;

        execute(new Runnable() {
            @Override
            public void run() {
                // A switch needs at least two devices, an existing capturer and a running capture;
                // otherwise only the handler's error callback runs.
                if (numberOfCameras < 2 || null == videoCapturer || !isCapturing()) {
                    if (null != handler) {
                        handler.onCameraSwitchError("No video is sent or only one camera is available or error happened.");
                    }
                } else {
                    FinLog.v(TAG, "Switch camera");
                    // 当cameraId = -1时不设置deviceName
                    String deviceName = cameraId == DEFAULT_CAMERAID ? null : Camera1Enumerator.getDeviceName(cameraId);
                    videoCapturer.switchCamera(deviceName, handler);
                }
            }
        });
    }

    @Override
    public boolean isFrontCamera() {
        CameraVideoCapturer videoCapturer = this.videoCapturer;
        CameraEnumerator mCameraEnumerator = this.mCameraEnumerator;
        if (videoCapturer != null && mCameraEnumerator != null) {
            // The active device name is looked up in the enumerator; false is returned when there
            // is no capturer or after release.
            return mCameraEnumerator.isFrontFacing(((Camera1Capturer) videoCapturer).getCameraName());
        }
        return false;
    }

    @Override
    public void release() {
        // Teardown is posted, so it runs after earlier queued work; afterwards the enumerator is
        // null and later starts fail with CAMERA_IS_RELEASED.
        execute(new Runnable() {
            @Override
            public void run() {
                // Passing null stops capture without reporting a result to anyone.
                onStopCamera(null);
                mCapturerObserver = null;
                mCameraEnumerator = null;
                if (null != videoCapturer) {
                    videoCapturer.dispose();
                }
                videoCapturer = null;
                if (null != surfaceTextureHelper) {
                    surfaceTextureHelper.dispose();
                }
                surfaceTextureHelper = null;
                mCameraStarted = false;
            }
        });
    }

    @Override
    public void restartCamera(final int width, final int height, final int fps) {
        // Checked on the caller's thread; without a capturer there is nothing to restart and no
        // task is posted.
        if (null == videoCapturer) {
            return;
        }
        execute(new Runnable() {
            @Override
            public void run() {
                onStopCamera(null);
                // The default id keeps the existing capturer, so restart reopens the same camera
                // with the new size and fps; no callback is added, but any already waiting ones
                // are answered.
                onStartCamera(DEFAULT_CAMERAID, width, height, fps);
            }
        });
    }


    @Override
    public void setCameraDisplayOrientation(int orientation) {
        // Stored only; see the note on the orientation fields about when it applies.
        this.mCameraOrientation = orientation;
    }

    @Override
    public boolean setCameraExposurePositionInPreview(float x, float y) {
        return null != videoCapturer ? videoCapturer.startExposureOn(x, y) : false;
    }

    @Override
    public boolean setCameraFocusPositionInPreview(float x, float y) {
        return null != videoCapturer ? videoCapturer.startFocusOn(x, y) : false;
    }

    @Override
    public boolean setCameraParameter(Map<String, String> params) {
        return null != videoCapturer ? videoCapturer.setCameraParameter(params) : false;
    }

    @Override
    public boolean setCameraZoomFactor(float zoomFactor) {
        return null != videoCapturer ? videoCapturer.setCameraZoomFactor(zoomFactor) : false;
    }

    @Override
    public void setCaptureObserver(CapturerObserver observer) {
        // Takes effect for the next delivered frame because the forwarding observer reads this
        // field on every call.
        this.mCapturerObserver = observer;
    }

    @Override
    public void setFrameOrientation(int frameOrientation) {
        this.mFrameOrientation = frameOrientation;
    }

    @Override
    public void startCamera(final int width, final int height, final int fps, final IRCRTCResultDataCallback<Boolean> cacheCallback) {
        execute(new Runnable() {
            @Override
            public void run() {
                if (null != cacheCallback) {
                    // A null callback is skipped, so the start still happens but no result is
                    // reported for it.
                    mStartCameraCallbackList.add(cacheCallback);
                }
                onStartCamera(DEFAULT_CAMERAID, width, height, fps);
            }
        });
    }

    @Override
    public void stopCamera(final IRCRTCResultCallback cb) {
        // The null check runs before posting, so the callback can be failed on the caller's thread
        // without waiting for the camera thread.
        if (null == videoCapturer) {
            if (null != cb) {
                cb.onFailed(RTCErrorCode.CAMERA_IS_RELEASED);
            }
            return;
        }
        execute(new Runnable() {
            @Override
            public void run() {
                onStopCamera(cb);
            }
        });
    }

    @Override
    public void switchCamera(final int cameraId, boolean stopTx, final CameraVideoCapturer.CameraSwitchHandler handler) {
        execute(new Runnable() {
            @Override
            public void run() {
                // This posts a further task from the camera thread, so the switch runs after any
                // work queued meanwhile.
                onSwitchCamera(cameraId, handler);
            }
        });
    }

    @Override
    public void startCamera(final int cameraId, final int width, final int height, final int fps, final IRCRTCResultDataCallback<Boolean> cacheCallback) {
        execute(new Runnable() {
            @Override
            public void run() {
                if (null != cacheCallback) {
                    mStartCameraCallbackList.add(cacheCallback);
                }
                // The callback is queued before onStartCamera runs, so an immediate failure or an
                // already running camera answers it in that same pass.
                onStartCamera(cameraId, width, height, fps);
            }
        });
    }

    @Override
    public void switchCamera(final CameraVideoCapturer.CameraSwitchHandler handler) {
        execute(new Runnable() {
            @Override
            public void run() {
                // The default id passes a null device name to switchCamera, leaving the choice of
                // next camera to the capturer.
                onSwitchCamera(DEFAULT_CAMERAID, handler);
            }
        });
    }
}

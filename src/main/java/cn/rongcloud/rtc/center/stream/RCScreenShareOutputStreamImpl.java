/*
 * Captures the device screen as a video output stream. startCaptureScreen marks the stream as
 * capturing, keeps the callback and opens the permission activity. setScreenCaptureResult then
 * either fails that callback or stores the MediaProjection, starts listening for texture frames
 * and mirrors the screen into a VirtualDisplay that draws on the texture helper's surface. Each
 * frame goes through screenFrameSink, which writes it to the stream or, after a portrait/landscape
 * switch, rebuilds the display with swapped sizes. stopCaptureScreen and resetStream release the
 * display and projection and stop frame listening.
 */
package cn.rongcloud.rtc.center.stream;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.stream.RCRTCScreenShareActivity;
import cn.rongcloud.rtc.api.stream.RCRTCScreenShareOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCSurfaceTextureHelper;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.core.ThreadUtils;
import cn.rongcloud.rtc.utils.ReportUtil;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RCScreenShareOutputStreamImpl extends RCVideoOutStreamImpl implements RCRTCScreenShareOutputStream, RCDefaultStream {
    private static final String SCREEN_TAG = "RongCloudScreenShare";
    private static final int VIRTUAL_DISPLAY_DPI = 400;


    private Context context;

    private IRCRTCResultCallback startScreenShareCallback;

    private MediaProjection mediaProjection;
    private VirtualDisplay mVirtualDisplay;

    /**
     * Blocks a second start; set before the permission result is known and cleared on refusal or
     * stop.
     */
    private boolean isCapturing = false;

    /**
     * Orientation in degrees (0, 90, 180 or 270) as returned by getDeviceOrientation, used to
     * detect a portrait/landscape change.
     */
    private int lastOrientation = Surface.ROTATION_0;

    private RCRTCSurfaceTextureHelper.Sink screenFrameSink = (id, width, height, transformMatrix, rotation, timestamp) -> {
        // Only a change across the 180 boundary counts: 0 to 90 rebuilds the display, while 0 to
        // 180 or 90 to 270 keeps it. The frame that detects the change is not written.
        if (lastOrientation != getDeviceOrientation() && lastOrientation % 180 != getDeviceOrientation() % 180) {
            lastOrientation = getDeviceOrientation();
            // Orientation switched between portrait and landscape: recreate the virtual display
            ThreadUtils.invokeAtFrontUninterruptibly(getTextureHelper().getHandler(), new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void run() {
                    mVirtualDisplay.release();
                    // 0 or 180 uses the configured width and height; 90 or 270 swaps them, so
                    // 720x960 becomes 960x720.
                    if (lastOrientation % 180 == Surface.ROTATION_0) {
                        mVirtualDisplay = createVirtualDisplay(getWidth(), getHeight());
                    } else {
                        mVirtualDisplay = createVirtualDisplay(getHeight(), getWidth());
                    }
                }
            });
        } else {
            writeTexture(id, width, height, transformMatrix, rotation, timestamp);
        }
    };


    /**
     * Starts the stream with a 720x960, 15 fps video config.
     */
    public RCScreenShareOutputStreamImpl(String userId, Context context) {
        super(SCREEN_TAG, userId);
        this.context = context;
        RCRTCVideoStreamConfig.Builder screenConfigBuilder = RCRTCVideoStreamConfig.Builder.create();
        screenConfigBuilder.setVideoResolution(RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_720_960);
        screenConfigBuilder.setVideoFps(RCRTCParamsType.RCRTCVideoFps.Fps_15);
        super.setVideoConfig(screenConfigBuilder.build());
    }

    private void captureScreen() {
        // Records the orientation at start so the sink only reacts to later changes.
        lastOrientation = getDeviceOrientation();
        if (lastOrientation % 180 == Surface.ROTATION_0) {
            mVirtualDisplay = createVirtualDisplay(getWidth(), getHeight());
        } else {
            mVirtualDisplay = createVirtualDisplay(getHeight(), getWidth());
        }
    }

    public void setMediaProjection(MediaProjection projection) {
        mediaProjection = projection;
    }

    /**
     * Completes the request begun by startCaptureScreen and reports to the callback stored there.
     * The projection must be stored before captureScreen, because createVirtualDisplay uses it.
     */
    public void setScreenCaptureResult(boolean capturePermission, MediaProjection mediaProjection) {
        ReportUtil.TAG startScreen = ReportUtil.TAG.START_SCREEN_CAPTURE;
        ReportUtil.libStatus(startScreen, "permission", capturePermission);
        if (!capturePermission) {
            // Clears the flag so a later start is allowed.
            isCapturing = false;
            if (startScreenShareCallback != null) {
                startScreenShareCallback.onFailed(RTCErrorCode.SCREEN_SHARE_NO_PERMISSION_ERROR);
                ReportUtil.appError(startScreen, "streamId", streamId);
            }
            return;
        }
        this.mediaProjection = mediaProjection;
        getTextureHelper().startListening(screenFrameSink);
        captureScreen();
        ReportUtil.appRes(startScreen, "streamId", streamId);
        if (startScreenShareCallback != null) {
            startScreenShareCallback.onSuccess();
        }
    }

    @Override
    public synchronized void startCaptureScreen(
            IRCRTCResultCallback startScreenShareCallback) {
        ReportUtil.TAG startScreen = ReportUtil.TAG.START_SCREEN_CAPTURE;
        ReportUtil.appTask(startScreen, "streamId", getStreamId());
        // A second start while capturing fails at once and leaves the stored callback in place.
        if (isCapturing) {
            ReportUtil.appError(startScreen, "already capturing", getStreamId());
            if (startScreenShareCallback != null) {
                startScreenShareCallback.onFailed(RTCErrorCode.SCREEN_SHARE_ALREADY_CAPTURE);
            }
            return;
        }
        isCapturing = true;
        this.startScreenShareCallback = startScreenShareCallback;
        startScreenCapture();

    }

    private void startScreenCapture() {
        Intent intent = new Intent(context, RCRTCScreenShareActivity.class);
        // Required when starting an activity from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private VirtualDisplay createVirtualDisplay(int width, int height) {
        // Texture size is set first so it matches the size of the display that will draw into the
        // surface.
        getTextureHelper().setTextureSize(width, height);
        return mediaProjection.createVirtualDisplay(SCREEN_TAG,
                width, height, VIRTUAL_DISPLAY_DPI, DISPLAY_FLAGS,
                new Surface(getTextureHelper().getSurfaceTexture()), null /* callback */,
                null /* callbackHandler */);
    }

    @Override
    public synchronized void stopCaptureScreen() {
        ReportUtil.appOperate(ReportUtil.TAG.STOP_SCREEN_CAPTURE, "streamId", getStreamId());
        isCapturing = false;
        dispose();
    }

    @Override
    public void resetStream() {
        dispose();
    }

    /**
     * Release and stop run only on non-null fields, which are cleared afterwards, so a second call
     * skips them; stopListening still runs on its own thread each time.
     */
    private void dispose() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        // Stop listening on a separate thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                getTextureHelper().stopListening();
            }
        }).start();
    }


    private static final int DISPLAY_FLAGS = 3;

    /**
     * Converts the display's Surface.ROTATION_* value to degrees; any other value, including
     * ROTATION_0, gives 0.
     */
    private int getDeviceOrientation() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}

/*
 * Runs one screen-capture consent round trip. onCreate starts the system consent screen,
 * onActivityResult turns the answer into a MediaProjection, and deliver hands the result to the
 * engine's screen-share stream and finishes. Every failure path in onCreate also ends in deliver,
 * so the waiting stream is told the outcome and the activity closes.
 */
package cn.rongcloud.rtc.api.stream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import cn.rongcloud.rtc.center.stream.RCScreenShareOutputStreamImpl;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.FinLog;

/**
 * Asks the user for screen-capture permission and hands the outcome to the engine's screen-share
 * stream, then finishes.
 */
public class RCRTCScreenShareActivity extends Activity {
    private static final String TAG = "RCRTCScreenShareActivity";
    private static final int REQUEST_SCREEN_CAPTURE = 1001;
    private MediaProjectionManager projectionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity skips the request, since the earlier instance already started it.
        if (savedInstanceState != null) {
            return;
        }
        // MediaProjection exists only from Lollipop, so older platforms get a refusal at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            deliver(false, null);
            return;
        }
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (projectionManager == null) {
            deliver(false, null);
            return;
        }
        try {
            // The request code ties the answer to this call; onActivityResult ignores any other
            // code.
            startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
        } catch (RuntimeException e) {
            FinLog.e(TAG, "cannot request screen capture: " + e.getMessage());
            deliver(false, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SCREEN_CAPTURE) {
            return;
        }
        MediaProjection projection = null;
        // A denied or cancelled request returns a code other than RESULT_OK; that, null data or a
        // missing manager all end as a denial.
        if (resultCode == RESULT_OK && data != null && projectionManager != null) {
            try {
                projection = projectionManager.getMediaProjection(resultCode, data);
            } catch (RuntimeException e) {
                FinLog.e(TAG, "getMediaProjection failed: " + e.getMessage());
            }
        }
        if (projection != null) {
            // From Android 14 a projection without a callback cannot create a virtual display.
            projection.registerCallback(new MediaProjection.Callback() {
            }, null);
        }
        // granted is true only when a projection was obtained, so an approval that fails in
        // getMediaProjection is reported as denied.
        deliver(projection != null, projection);
    }

    private void deliver(boolean granted, MediaProjection projection) {
        // The stream is read from the engine singleton at delivery time, not at launch.
        RCScreenShareOutputStreamImpl stream = RTCEngineImpl.getInstance().screenShareOutputStream;
        if (stream != null) {
            stream.setScreenCaptureResult(granted, projection);
        } else {
            FinLog.e(TAG, "no screen share stream");
            // With no stream to take ownership, the projection is stopped here so capture is not
            // left open.
            if (projection != null) {
                projection.stop();
            }
        }
        finish();
    }
}

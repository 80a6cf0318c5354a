/*
 * Walks the default camera stream through start, each control, a switch and stop on the two
 * CameraHal cameras. Starting is expected to open camera 1, the front one, at 640x480. Controls
 * are checked by reading the opened camera's Parameters. The switch must release the front camera
 * and open camera 0, and the back preview must stay unmirrored even when mirroring is requested.
 */
package cn.rongcloud.rtc.module.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;

import cn.rongcloud.rtc.RtcHost;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.center.stream.RCCameraOutputStreamImpl;
import cn.rongcloud.rtc.core.CameraVideoCapturer;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraHal.class)
public class CameraTest {

    @Test
    public void defaultCameraStartsControlsSwitchesAndStops() {
        CameraHal.install();
        RtcHost host = new RtcHost("cam");
        try {
            RCRTCCameraOutputStream camera = host.engine.getDefaultVideoStream();
            RtcHost.Result<Boolean> started = new RtcHost.Result<>();
            camera.startCamera(started);
            assertTrue(started.get());
            assertEquals(1, ShadowCamera.getLastOpenedCameraId());
            assertTrue(camera.isFrontCamera());
            // Read once; the checks below expect the stream's changes to show in this object.
            Camera.Parameters parameters = CameraHal.opened.getParameters();
            assertEquals(640, parameters.getPreviewSize().width);
            assertEquals(480, parameters.getPreviewSize().height);

            assertTrue(camera.isCameraTorchSupported());
            assertTrue(camera.enableCameraTorch(true));
            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
            assertTrue(camera.isCameraZoomSupported());
            assertEquals(3f, camera.getCameraMaxZoomFactor(), 0f);
            // 2.5 lies between the ratios 200 (index 1) and 300 (index 2); the expected index 1 is
            // the largest listed ratio not above the requested factor.
            assertTrue(camera.setCameraZoomFactor(2.5f));
            assertEquals(1, parameters.getZoom());
            assertTrue(camera.isCameraFocusSupported());
            assertTrue(camera.setCameraFocusPositionInPreview(0.5f, 0.5f));
            // The preview centre (0.5, 0.5) maps to 0,0 in the camera's -1000..1000 area space,
            // and the expected area reaches 100 to each side, a 200-wide square.
            assertEquals(new Rect(-100, -100, 100, 100), parameters.getFocusAreas().get(0).rect);
            assertTrue(camera.isCameraExposurePositionSupported());
            assertTrue(camera.setCameraExposurePositionInPreview(1f, 0f));
            // (1, 0) is the right, top corner, x 1000 and y -1000; the 200-wide square is shifted
            // to stay in range, giving 800..1000 and -1000..-800.
            assertEquals(new Rect(800, -1000, 1000, -800), parameters.getMeteringAreas().get(0).rect);
            assertTrue(camera.setCustomizedCameraParameter(Collections.singletonMap("iso", "400")));
            assertEquals("400", parameters.get("iso"));

            // Kept so its release can be checked after the switch replaces opened.
            Camera front = CameraHal.opened;
            final Boolean[] switched = new Boolean[1];
            camera.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    switched[0] = isFrontCamera;
                }

                @Override
                public void onCameraSwitchError(String errorDescription) {
                    throw new AssertionError(errorDescription);
                }
            });
            // await returns the value once the callback has set it; false means the back camera is
            // now active.
            assertFalse(RtcHost.await(() -> switched[0]));
            assertTrue(shadowOf(front).isReleased());
            assertEquals(0, ShadowCamera.getLastOpenedCameraId());
            assertFalse(camera.isFrontCamera());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            RCRTCVideoView view = new RCRTCVideoView(activity);
            activity.setContentView(view);
            ((RCCameraOutputStreamImpl) camera).setVideoView(view);
            // Mirroring requested while the back camera is active; the assertion below expects it
            // not to affect the back preview.
            camera.setPreviewMirror(true);
            // Lets the main looper apply pending view changes before scaleX is read.
            RtcHost.await(() -> true);
            assertEquals("back camera preview is not mirrored", 1f, view.getScaleX(), 0f);

            RtcHost.Result<Object> stopped = new RtcHost.Result<>();
            camera.stopCamera(stopped);
            stopped.get();
            // CameraHal.opened now holds the back camera opened by the switch, which stop must
            // release.
            assertTrue(shadowOf(CameraHal.opened).isReleased());
            // Zoom support must report false once the camera is stopped.
            assertFalse(camera.isCameraZoomSupported());
        } finally {
            host.close();
        }
    }
}

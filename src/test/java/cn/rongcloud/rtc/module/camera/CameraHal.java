/*
 * Robolectric shadow of android.hardware.Camera, enabled through @Config(shadows =
 * CameraHal.class). install registers two camera infos and writes zoom and flash parameters into
 * each camera's Parameters before releasing it. open records the last opened camera in the static
 * field opened, and setPreviewTexture keeps the texture so drawFrame can signal a new frame on it.
 * All state is static, shared across every shadowed camera and test.
 */
package cn.rongcloud.rtc.module.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

/**
 * The camera hardware for the tests: a back camera 0 and a front camera 1 (sensor at 270 degrees)
 * with zoom and torch, the camera opened last, and frames drawn into the preview texture.
 */
@Implements(Camera.class)
public class CameraHal extends ShadowCamera {
    public static volatile Camera opened;
    private static volatile SurfaceTexture previewTexture;

    public static void install() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            // Front sensor at 270, back at 90; CameraFrameTest expects 270 as the frame rotation.
            info.orientation = id == 1 ? 270 : 90;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            parameters.set("zoom-supported", "true");
            // max-zoom 2 is the highest index into the three zoom-ratios, so the largest ratio is
            // 300, which CameraTest reads as a maximum zoom factor of 3.
            parameters.set("max-zoom", "2");
            parameters.set("zoom-ratios", "100,200,300");
            parameters.set("flash-mode-values", "off,torch");
            camera.release();
        }
        // The open calls above set opened through this shadow; resetting it means opened
        // afterwards names only a camera the engine opened.
        opened = null;
    }

    /** The camera draws one frame into the preview texture (what its producer does natively). */
    public static void drawFrame() {
        // Read once into a local, so the null check and the call use the same texture even if
        // setPreviewTexture runs in between.
        SurfaceTexture texture = previewTexture;
        if (texture != null) {
            // postEventFromNative is not public API, so it is called by reflection; it takes the
            // texture wrapped in a WeakReference.
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }
    }

    @Implementation
    protected static Camera open(int cameraId) {
        // Delegates to ShadowCamera.open so its own bookkeeping, such as getLastOpenedCameraId
        // used by CameraTest, stays intact.
        Camera camera = ShadowCamera.open(cameraId);
        opened = camera;
        return camera;
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture texture) {
        // Only stores the texture; nothing is drawn until drawFrame.
        previewTexture = texture;
    }
}

/*
 * Drives the local video path with the CameraHal shadow: publish the default streams, attach a
 * view and a frame listener, start the camera, then push frames with CameraHal.drawFrame. It
 * checks the frame the listener sees, the view's measured size and mirroring, that status reports
 * show both the main and the _tiny send track at their sizes, and that removing the beauty plugin
 * yields another RGB texture.
 */
package cn.rongcloud.rtc.module.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import cn.rongcloud.rtc.RtcHost;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.report.StatusReport;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCVideoFrame;
import cn.rongcloud.rtc.center.stream.RCCameraOutputStreamImpl;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraHal.class)
public class CameraFrameTest {

    @Test
    public void capturedTexturesGoThroughRgbBeautyListenerViewAndBothLayers() {
        // Registers both cameras with their parameters before the host and its engine are created.
        CameraHal.install();
        RtcHost host = new RtcHost("cam");
        try {
            RCRTCRoom room = host.join("room1");
            RtcHost.Result<Object> published = new RtcHost.Result<>();
            room.getLocalUser().publishDefaultStreams(published);
            published.get();
            final AtomicReference<StatusReport> report = new AtomicReference<>();
            host.engine.registerStatusReportListener(new IRCRTCStatusReportListener() {
                @Override
                public void onConnectionStats(StatusReport statusReport) {
                    report.set(statusReport);
                }
            });

            RCCameraOutputStreamImpl camera = (RCCameraOutputStreamImpl) host.engine.getDefaultVideoStream();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            RCRTCVideoView view = new RCRTCVideoView(activity);
            activity.setContentView(view);
            camera.setVideoView(view);
            final AtomicReference<RCRTCVideoFrame> seen = new AtomicReference<>();
            camera.setVideoFrameListener(frame -> {
                // Keeps a copy of the fields checked later rather than the frame object; the
                // listener returns the frame unchanged.
                seen.set(copy(frame));
                return frame;
            });
            RtcHost.Result<Boolean> started = new RtcHost.Result<>();
            camera.startCamera(started);
            assertTrue(started.get());

            // One drawn frame signals the preview texture; the await below waits for the listener
            // to record it.
            CameraHal.drawFrame();
            RCRTCVideoFrame beautified = RtcHost.await(seen::get);
            assertEquals(RCRTCVideoFrame.Type.RGB, beautified.getTextureType());
            assertEquals(640, beautified.getWidth());
            assertEquals(480, beautified.getHeight());
            // 270 is the front sensor orientation set in CameraHal.install; startCamera opens the
            // front camera, as CameraTest asserts.
            assertEquals(270, beautified.getRotation());

            // Measured with both sides at most 900: a 640x480 frame rotated by 270 is 480 wide and
            // 640 high, scaled to the 900 height that gives 900 * 480 / 640 = 675. Polls until the
            // view has a frame and its width drops below 900.
            assertEquals(Integer.valueOf(675), RtcHost.await(() -> {
                view.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.AT_MOST));
                return view.getMeasuredWidth() < 900 ? view.getMeasuredWidth() : null;
            }));
            assertEquals(900, view.getMeasuredHeight());
            // A negative scaleX means the view is drawn mirrored, which the test expects for the
            // front camera.
            assertEquals(-1f, RtcHost.await(() -> view.getScaleX() < 0 ? view.getScaleX() : null), 0f);

            // Draws a frame on each poll so the send tracks keep getting input, until one report
            // lists a video track with a nonzero width for both layers; a trackId containing _tiny
            // marks the small layer.
            StatusReport.StatusBean[] video = RtcHost.await(() -> {
                CameraHal.drawFrame();
                StatusReport current = report.get();
                StatusReport.StatusBean main = null;
                StatusReport.StatusBean tiny = null;
                if (current != null) {
                    for (StatusReport.StatusBean bean : current.statusSend.values()) {
                        if ("video".equals(bean.mediaType) && bean.frameWidth > 0) {
                            if (bean.trackId.contains("_tiny")) {
                                tiny = bean;
                            } else {
                                main = bean;
                            }
                        }
                    }
                }
                return main != null && tiny != null ? new StatusReport.StatusBean[]{main, tiny} : null;
            });
            assertEquals(640, video[0].frameWidth);
            assertEquals(480, video[0].frameHeight);
            // The small layer keeps the 4:3 ratio: 240/640 = 180/480 = 0.375.
            assertEquals(240, video[1].frameWidth);
            assertEquals(180, video[1].frameHeight);

            camera.setBeautyPlugin(null);
            // Cleared so the await below can only return a frame drawn after the plugin was
            // removed.
            seen.set(null);
            CameraHal.drawFrame();
            RCRTCVideoFrame plain = RtcHost.await(seen::get);
            assertEquals(RCRTCVideoFrame.Type.RGB, plain.getTextureType());
            // Without the plugin the listener must get a different texture from the beautified
            // one.
            assertNotEquals(beautified.getTextureId(), plain.getTextureId());
            host.engine.unregisterStatusReportListener();
        } finally {
            host.close();
        }
    }

    /**
     * Copies only texture id and type, size and rotation; other fields keep the defaults of a new
     * frame.
     */
    private static RCRTCVideoFrame copy(RCRTCVideoFrame frame) {
        RCRTCVideoFrame copy = new RCRTCVideoFrame();
        copy.setTextureId(frame.getTextureId());
        copy.setTextureType(frame.getTextureType());
        copy.setWidth(frame.getWidth());
        copy.setHeight(frame.getHeight());
        copy.setRotation(frame.getRotation());
        return copy;
    }
}

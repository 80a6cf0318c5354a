/*
 * Drives screen sharing through the permission activity. A start without a callback and a second
 * start are both cancelled, and the second reports no permission. A third start is granted with a
 * projection built from a dynamic proxy. Frames are then signalled on the capture SurfaceTexture.
 * The test checks the view's measured size, the frame size in status reports after publishing, and
 * that stopping capture stops the projection.
 */
package cn.rongcloud.rtc.api.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.view.View;

import cn.rongcloud.rtc.RtcHost;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.report.StatusReport;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.stream.RCScreenShareOutputStreamImpl;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenShareTest {

    @Test
    public void permissionScreenThenVirtualDisplayFramesReachTheStream() {
        RtcHost host = new RtcHost("screen");
        try {
            RCRTCScreenShareOutputStream screen = host.engine.getScreenShareVideoStream();
            // A null callback is accepted; the cancelled answer must simply not fail the test.
            screen.startCaptureScreen(null);
            answerPermission(host, Activity.RESULT_CANCELED, null);
            RtcHost.Result<Object> denied = new RtcHost.Result<>();
            screen.startCaptureScreen(denied);
            answerPermission(host, Activity.RESULT_CANCELED, null);
            assertEquals(RTCErrorCode.SCREEN_SHARE_NO_PERMISSION_ERROR, denied.code());

            final AtomicBoolean projectionStopped = new AtomicBoolean();
            final Binder token = new Binder();
            // Dynamic proxy for the projection interface: asBinder returns the token, stop is
            // recorded, and every other method returns false, 0 or null by return type.
            IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                    IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "asBinder":
                                return token;
                            case "stop":
                                projectionStopped.set(true);
                                return null;
                            default:
                                Class<?> type = method.getReturnType();
                                return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
                        }
                    });
            // attachInterface makes the token's queryLocalInterface return the proxy, so code that
            // reads the binder from the result extras gets the projection without IPC.
            token.attachInterface(projection, "android.media.projection.IMediaProjection");
            Bundle extras = new Bundle();
            extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
            RtcHost.Result<Object> granted = new RtcHost.Result<>();
            screen.startCaptureScreen(granted);
            // RESULT_OK with extras that carry the projection token under the projection extra
            // key.
            answerPermission(host, Activity.RESULT_OK, new Intent().putExtras(extras));
            granted.get();

            RCScreenShareOutputStreamImpl stream = (RCScreenShareOutputStreamImpl) screen;
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            RCRTCVideoView view = new RCRTCVideoView(activity);
            activity.setContentView(view);
            stream.setVideoView(view);
            // The SurfaceTexture the virtual display renders into, taken from the stream's texture
            // helper.
            SurfaceTexture display = stream.getTextureHelper().getSurfaceTexture();
            // Calls the static hook the platform uses to report a frame on a SurfaceTexture, so
            // the texture's frame listeners fire as if the display had drawn.
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(display)));
            RtcHost.await(() -> {
                // Measured with AT_MOST 900 both ways, the view is expected at 675 by 900, the 3:4
                // ratio of the 720 by 960 frames (900 × 720 / 960 = 675).
                view.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.AT_MOST));
                return view.getMeasuredWidth() == 675 && view.getMeasuredHeight() == 900 ? true : null;
            });
            RtcHost.Result<Object> published = new RtcHost.Result<>();
            host.join("room1").getLocalUser().publishStream(screen, published);
            published.get();
            final AtomicReference<StatusReport> report = new AtomicReference<>();
            host.engine.registerStatusReportListener(new IRCRTCStatusReportListener() {
                @Override
                public void onConnectionStats(StatusReport statusReport) {
                    report.set(statusReport);
                }
            });
            StatusReport.StatusBean sent = RtcHost.await(() -> {
                // Signals another frame on each poll, so frames keep flowing until a report holds
                // a sent bean with a nonzero frame width.
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(display)));
                StatusReport current = report.get();
                return current == null ? null
                        : current.statusSend.values().stream().filter(bean -> bean.frameWidth > 0).findFirst().orElse(null);
            });
            assertEquals(720, sent.frameWidth);
            assertEquals(960, sent.frameHeight);

            screen.stopCaptureScreen();
            // stopCaptureScreen must have called stop on the projection proxy.
            assertTrue(projectionStopped.get());
        } finally {
            host.close();
        }
    }

    /** The app's permission screen opens, asks the system, and gets the user's answer. */
    private static void answerPermission(RtcHost host, int resultCode, Intent data) {
        // The SDK opens its own share activity first; the test checks the started intent names
        // RCRTCScreenShareActivity.
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(RCRTCScreenShareActivity.class.getName(), started.getComponent().getClassName());
        // create() runs the activity's onCreate, which is expected to ask for a result.
        // receiveResult then delivers resultCode and data as the user's answer, after which the
        // activity must be finishing.
        Activity activity = Robolectric.buildActivity(RCRTCScreenShareActivity.class, started).create().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        assertTrue(activity.isFinishing());
    }
}

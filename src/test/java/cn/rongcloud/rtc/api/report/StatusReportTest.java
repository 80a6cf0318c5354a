/*
 * Checks connection status reports while publishing. An opus encoder is registered in the codec
 * list, the shadow microphone supplies fixed PCM, and the CameraHal shadow draws frames on demand.
 * The test waits for a report showing audio bitrate with the expected level and no loss, then one
 * with video bitrate, then zero audio bitrate after muting. Last, it checks that no reports arrive
 * after unregistering.
 */
package cn.rongcloud.rtc.api.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import cn.rongcloud.rtc.RtcHost;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.module.camera.CameraHal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraHal.class)
public class StatusReportTest {

    @Test
    public void reportsCarryBitrateLossLevelAndDeviceInfoUntilUnregistered() throws Exception {
        // Adds an "audio/opus" encoder at 48000 Hz, mono, to the shadow codec list. A later
        // assertion checks that the first "RTCCodecInfo" log names it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.opus.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/opus", 48000, 1)).build())
                .build());
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
                ByteBuffer pcm = buffer.order(ByteOrder.nativeOrder());
                // Writes 16-bit samples at absolute byte offsets in native order. Offsets 0, 4, 8…
                // get 1000 and 2, 6, 10… get -600, so the largest magnitude is 1000, the
                // audioLevel asserted later.
                for (int i = 0; i + 1 < size; i += 2) {
                    pcm.putShort(i, (short) (i % 4 == 0 ? 1000 : -600));
                }
                try {
                    // A 10 ms sleep paces reads like real capture instead of letting the record
                    // thread spin.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // Installed before the host is built, so the engine's camera work goes through the shadow.
        CameraHal.install();
        RtcHost host = new RtcHost("stat");
        try {
            RCRTCRoom room = host.join("room1");
            RtcHost.Result<Boolean> started = new RtcHost.Result<>();
            host.engine.getDefaultVideoStream().startCamera(started);
            started.get();
            RtcHost.Result<Object> published = new RtcHost.Result<>();
            room.getLocalUser().publishDefaultStreams(published);
            published.get();
            // Listener callbacks arrive off the test thread, so every access to the list
            // synchronises on it.
            final List<StatusReport> reports = new ArrayList<>();
            host.engine.registerStatusReportListener(new IRCRTCStatusReportListener() {
                @Override
                public void onConnectionStats(StatusReport statusReport) {
                    synchronized (reports) {
                        reports.add(statusReport);
                    }
                }
            });
            StatusReport.StatusBean audio = RtcHost.await(() -> {
                synchronized (reports) {
                    for (StatusReport report : reports) {
                        for (StatusReport.StatusBean bean : report.statusSend.values()) {
                            // Also requires memoryUsage > 0, so the matching report must carry
                            // device info as well as audio bitrate.
                            if ("audio".equals(bean.mediaType) && bean.bitRate > 0 && report.memoryUsage > 0) {
                                return bean;
                            }
                        }
                    }
                    return null;
                }
            });
            assertEquals(1000, audio.audioLevel);
            assertEquals(0f, audio.packetLostRate, 0f);
            assertTrue(ShadowLog.getLogsForTag("RTCCodecInfo").get(0).msg.contains("test.opus.encoder"));
            RtcHost.await(() -> {
                // Draws one camera frame on every poll, so the video stream keeps getting frames
                // until a report shows video bitrate.
                CameraHal.drawFrame();
                return sent(reports, "video", rate -> rate > 0);
            });
            synchronized (reports) {
                // Cleared so the mute check sees only reports that could follow the mute.
                reports.clear();
            }
            host.engine.getDefaultAudioStream().mute(true);
            // The predicate rate <= 0 finds the first audio bean reported as not sending after the
            // mute.
            assertEquals(0, RtcHost.await(() -> sent(reports, "audio", rate -> rate <= 0)).bitRate);

            host.engine.unregisterStatusReportListener();
            // runWithScissors blocks until the empty task has run on the engine handler, so tasks
            // queued there earlier have run. The 300 ms sleep then covers callbacks still in
            // flight before the count is taken.
            host.engine.getHandler().runWithScissors(() -> { }, RtcHost.TIMEOUT);
            Thread.sleep(300);
            int count;
            synchronized (reports) {
                count = reports.size();
            }
            // No report may arrive during the next 1.5 s once the listener is unregistered.
            Thread.sleep(1500);
            synchronized (reports) {
                assertEquals(count, reports.size());
            }
        } finally {
            host.close();
        }
    }

    /**
     * Returns the first sent bean of the media type whose bitrate passes the test, or null, so it
     * works directly as an await condition.
     */
    private static StatusReport.StatusBean sent(List<StatusReport> reports, String mediaType, IntPredicate bitRate) {
        synchronized (reports) {
            for (StatusReport report : reports) {
                for (StatusReport.StatusBean bean : report.statusSend.values()) {
                    if (mediaType.equals(bean.mediaType) && bitRate.test(bean.bitRate)) {
                        return bean;
                    }
                }
            }
            return null;
        }
    }
}

/*
 * Checks that audio media settings the server sends on connect reach the engine's RTC config,
 * whether they arrive before init or with a later connect after init. It then checks that a fresh
 * host for the same user reports values from both payloads together.
 */
package cn.rongcloud.rtc.center.config;

import static org.junit.Assert.assertEquals;

import cn.rongcloud.rtc.RtcHost;
import cn.rongcloud.rtc.base.RCRTCParamsType;

import io.rong.imlib.RongCoreClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    @Test
    public void serverMediaDefaultsReachTheEngineWhateverTheOrder() {
        RtcHost host = new RtcHost("conf", null);
        host.server.mediaConfig = "{\"audioCodecType\":\"PCMU\"}";
        RongCoreClient.getInstance().connect("conf");
        // RtcHost.await polls until the lambda gives non-null, so init only runs once something
        // has been logged under the RongRTCSessionManager tag after the connect.
        RtcHost.await(() -> ShadowLog.getLogsForTag("RongRTCSessionManager").isEmpty() ? null : true);
        host.init();
        assertEquals(RCRTCParamsType.AudioCodecType.PCMU, host.engine.getRTCConfig().getAudioCodecType());
        // The second payload arrives on a reconnect after init; waiting on RCServerConfig's sample
        // rate shows it has been taken in before the host is closed.
        host.server.mediaConfig = "{\"audioSource\":1,\"audioSampleRate\":16000}";
        RongCoreClient.getInstance().connect("conf");
        RtcHost.await(() -> RCServerConfig.getAudioSampleRate() == 16000 ? true : null);
        host.close();

        host = new RtcHost("conf");
        try {
            RCRTCConfigImpl config = host.engine.getRTCConfig();
            assertEquals(1, config.getAudioSource());
            assertEquals(16000, config.getAudioSampleRate());
            assertEquals(RCRTCParamsType.AudioCodecType.PCMU, config.getAudioCodecType());
        } finally {
            host.close();
        }
    }
}

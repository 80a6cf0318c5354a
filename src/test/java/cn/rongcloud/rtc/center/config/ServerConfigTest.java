package cn.rongcloud.rtc.center.config;

import static org.junit.Assert.assertEquals;

import cn.rongcloud.rtc.RtcHost;
import cn.rongcloud.rtc.base.RCRTCParamsType;

import io.rong.imlib.RongCoreClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    @Test
    public void serverMediaDefaultsAreSavedAndUsedAtTheNextInit() {
        RtcHost host = new RtcHost("conf");
        host.server.mediaConfig = "{\"audioSource\":1,\"audioSampleRate\":16000,\"audioCodecType\":\"PCMU\"}";
        RongCoreClient.getInstance().connect("conf");
        RtcHost.await(() -> RCServerConfig.getAudioCodecType() == RCRTCParamsType.AudioCodecType.PCMU ? true : null);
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

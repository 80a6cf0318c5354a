/*
 * Checks wake-word mode under Robolectric. The first test drives an AppHost through "voiceWeakUp"
 * and "openAiui" and expects an "aiuiCanUse" reply of true. It then confirms that the current
 * AIUIAgent config selects "ivw" wakeup and that the wake-word resource was copied to the sdcard,
 * before it waits for audio and shuts the host down. The second test copies the "ivw" assets twice
 * into one fresh temp directory, and the repeat copy over existing files must also succeed.
 */
package com.fendalor.paiyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.aiui.AssetUtil;

import com.iflytek.aiui.AIUIAgent;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WakeWordModeTest {

    @Test
    public void wakeWordModeLoadsItsConfigAndStreamsEveryFrame() throws Exception {
        AppHost host = new AppHost();
        host.call("voiceWeakUp", 1);
        host.call("openAiui", "dev-2");
        assertEquals(Boolean.TRUE, host.next("aiuiCanUse").arguments);
        AIUIAgent agent = AIUIAgent.getCurrent();
        assertEquals("ivw", new JSONObject(agent.getConfig()).getJSONObject("speech").getString("wakeup_mode"));
        assertTrue(new File("/sdcard/paiyin/ivw/wakeupresource.jet").isFile());
        VoiceAssistantTest.waitForAudio(agent, 0);
        host.call("closeAiui", null);
        host.stop();
    }

    @Test
    public void wakeWordFilesCopyAgainOverAnEarlierCopy() throws Exception {
        File ivw = new File(Files.createTempDirectory("paiyin").toFile(), "ivw");
        assertTrue(AssetUtil.copyAssetDir(RuntimeEnvironment.getApplication(), "ivw", ivw.getPath()));
        assertTrue(AssetUtil.copyAssetDir(RuntimeEnvironment.getApplication(), "ivw", ivw.getPath()));
        assertTrue(new File(ivw, "wakeupresource.jet").isFile());
    }
}

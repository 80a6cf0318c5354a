/*
 * Tests the voice assistant against the AIUIAgent test class. setUp opens AIUI with device id
 * "dev-1" and waits for aiuiCanUse true; tearDown closes it and waits for false. Each test drives
 * the app through AppHost calls. It then checks what the agent received or returns agent results
 * and checks the calls that reach Dart.
 */
package com.fendalor.paiyin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.iflytek.aiui.AIUIAgent;

import io.flutter.plugin.common.MethodCall;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class VoiceAssistantTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // voiceWeakUp is sent with 0 before openAiui, and every test starts from that state.
        host.call("voiceWeakUp", 0);
        host.call("openAiui", "dev-1");
        assertEquals(Boolean.TRUE, host.next("aiuiCanUse").arguments);
    }

    @After
    public void tearDown() throws Exception {
        host.call("closeAiui", null);
        assertEquals(Boolean.FALSE, host.next("aiuiCanUse").arguments);
        host.stop();
    }

    @Test
    public void openCreatesAgentFromConfigWithDeviceId() throws Exception {
        AIUIAgent agent = AIUIAgent.getCurrent();
        assertEquals("dev-1", agent.getSn());
        // The agent's config turns the speech wakeup_mode off.
        assertEquals("off", new JSONObject(agent.getConfig()).getJSONObject("speech").getString("wakeup_mode"));
        host.next("aiuiReady");
    }

    @Test
    public void wakeUpReachesDart() throws Exception {
        host.call("weakUp", null);
        host.next("aiuiWeakUp");
        host.next("aiuiWorking");
    }

    @Test
    public void recordedAudioIsRecognised() throws Exception {
        host.call("weakUp", null);
        waitForAudio(AIUIAgent.getCurrent(), 0);
        // The "iat" result holds two segments; their words, with the empty one adding nothing,
        // must reach Dart as the single string 进入12号.
        AIUIAgent.getCurrent().deliverResult("iat",
                "{\"text\":{\"ws\":[{\"cw\":[{\"w\":\"进入\"}]},{\"cw\":[{\"w\":\"\"},{\"w\":\"12号\"}]}]}}");
        assertEquals("进入12号", host.next("aiuiIAT").arguments);
    }

    @Test
    public void meaningResultReachesDartAndEndsListening() throws Exception {
        AIUIAgent agent = AIUIAgent.getCurrent();
        host.call("weakUp", null);
        waitForAudio(agent, 0);
        String nlp = "{\"intent\":{\"semantic\":[{\"intent\":\"LEAVE_ROOM\",\"slots\":[]}]}}";
        agent.deliverResult("nlp", nlp);
        // Compared after a JSONObject round trip, so only the JSON content must match, not its
        // spacing.
        assertEquals(new JSONObject(nlp).toString(), host.next("aiuiNLP").arguments);
        // After a 100 ms settle, the agent's byte count must not grow over the next 200 ms, which
        // shows recording stopped after the meaning result.
        Thread.sleep(100);
        long after = agent.getAudioBytes();
        Thread.sleep(200);
        assertEquals(after, agent.getAudioBytes());
    }

    @Test
    public void speakPlaysEverySynthesizedByte() throws Exception {
        ShadowAudioTrack.setMinBufferSize(4096);
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The listener runs on the playback side, so writes and the final read of played lock the
        // same object.
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> {
            synchronized (played) {
                played.write(audioData, 0, audioData.length);
            }
        });
        host.call("voiceSpeak", "你好");
        // Speaking sends aiuiTTS twice, first "0" then "1".
        assertEquals("0", host.next("aiuiTTS").arguments);
        assertEquals("1", host.next("aiuiTTS").arguments);
        assertTrue(AIUIAgent.getCurrent().getLastTtsParams().startsWith("vcn=xiaoyan"));
        byte[] expected = AIUIAgent.pcmOf("你好");
        long end = System.currentTimeMillis() + 5000;
        // Playback may still be running after "1", so the test waits up to 5 s for all synthesized
        // bytes before comparing them.
        while (played.size() < expected.length && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        synchronized (played) {
            assertArrayEquals(expected, played.toByteArray());
        }
    }

    /**
     * Polls every 10 ms, for up to 5 s, until the agent has received more than the given number of
     * audio bytes, and fails if it never does.
     */
    static void waitForAudio(AIUIAgent agent, long above) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (agent.getAudioBytes() <= above && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("recorded frames reach the agent", agent.getAudioBytes() > above);
    }
}

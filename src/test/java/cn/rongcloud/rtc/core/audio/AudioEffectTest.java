package cn.rongcloud.rtc.core.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.api.IAudioEffectManager;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioRig.TimedExtractor.class)
public class AudioEffectTest {
    private final LinkedBlockingQueue<Integer> loaded = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Integer> finished = new LinkedBlockingQueue<>();

    @Test
    public void effectsArePreloadedPlayedLocallyAndMixedIntoTheMicrophone() throws Exception {
        AudioRig rig = new AudioRig(true);
        IAudioEffectManager effects = rig.host.engine.getAudioEffectManager();
        effects.registerStateObserver(finished::add);
        String clip = rig.wav("ding.wav", 16000, 300, 2000);

        assertEquals(0, effects.preloadEffect(clip, 1, loaded::add));
        assertEquals(-1, effects.preloadEffect(clip, 1, loaded::add));
        assertEquals(0, next(loaded));
        assertEquals(0, effects.preloadEffect(new File(rig.app.getFilesDir(), "none.wav").getPath(), 2, loaded::add));
        assertEquals(-1, next(loaded));
        assertEquals(-1, effects.playEffect(2, 1, 100));

        int played = rig.playedBytes.get();
        assertEquals(0, effects.playEffect(1, 2, 80));
        assertEquals(80, effects.getEffectVolume(1));
        assertTrue(rig.awaitSent(100 + 2000));
        assertTrue(AudioRig.await(() -> rig.playedBytes.get() > played));
        assertEquals(0, effects.pauseEffect(1));
        assertTrue(rig.awaitSent(100));
        assertEquals(0, effects.resumeEffect(1));
        assertTrue(rig.awaitSent(100 + 2000));
        assertEquals(1, next(finished));
        assertTrue(rig.awaitSent(100));

        assertEquals(0, effects.playEffect(1, 100, 100));
        assertTrue(rig.awaitSent(100 + 2000));
        assertEquals(0, effects.pauseAllEffects());
        assertTrue(rig.awaitSent(100));
        assertEquals(0, effects.resumeAllEffects());
        assertTrue(rig.awaitSent(100 + 2000));
        assertEquals(0, effects.stopAllEffects());
        assertEquals(1, next(finished));
        assertTrue(rig.awaitSent(100));

        assertEquals(0, effects.unloadEffect(1));
        assertEquals(-1, effects.getEffectVolume(1));
        assertEquals(-1, effects.playEffect(1, 1, 100));
        rig.close();
    }

    private static int next(LinkedBlockingQueue<Integer> queue) throws InterruptedException {
        Integer value = queue.poll(5, TimeUnit.SECONDS);
        return value == null ? Integer.MIN_VALUE : value;
    }
}

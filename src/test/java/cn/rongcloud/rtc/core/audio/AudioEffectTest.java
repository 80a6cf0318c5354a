/*
 * Drives the audio effect manager in a room where the published mic gives samples of 100, so an
 * effect shows in the sent frames as 100 plus its clip's constant value. It covers preload results
 * and callbacks, play with loops and volume, and pause and resume of one or all effects. It also
 * covers stop, unload and two effects mixed at once. The state observer reports the id of each
 * effect that finishes, and every wait gives up after five seconds.
 */
package cn.rongcloud.rtc.core.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import cn.rongcloud.rtc.api.IAudioEffectManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Installs TimedExtractor so the clips' MediaExtractor reports PCM sample times and seeks by time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioRig.TimedExtractor.class)
public class AudioEffectTest {
    /**
     * Results from preload callbacks, 0 on success and -1 on failure as asserted below.
     */
    private final LinkedBlockingQueue<Integer> loaded = new LinkedBlockingQueue<>();
    /**
     * Ids the state observer reports as finished.
     */
    private final LinkedBlockingQueue<Integer> finished = new LinkedBlockingQueue<>();

    @Test
    public void effectsArePreloadedPlayedLocallyAndMixedIntoTheMicrophone() throws Exception {
        AudioRig rig = new AudioRig(true);
        IAudioEffectManager effects = rig.host.engine.getAudioEffectManager();
        effects.registerStateObserver(finished::add);
        // 300 ms of samples at 2000, at 16 kHz.
        String clip = rig.wav("ding.wav", 16000, 300, 2000);

        assertEquals(0, effects.preloadEffect(clip, 1, loaded::add));
        // A second preload with an id already in use fails at once with -1; the first still
        // reports 0 through its callback.
        assertEquals(-1, effects.preloadEffect(clip, 1, loaded::add));
        assertEquals(0, next(loaded));
        // A missing file is accepted at the call and fails later: the callback gets -1, and the id
        // cannot be played.
        assertEquals(0, effects.preloadEffect(new File(rig.app.getFilesDir(), "none.wav").getPath(), 2, loaded::add));
        assertEquals(-1, next(loaded));
        assertEquals(-1, effects.playEffect(2, 1, 100));

        int played = rig.playedBytes.get();
        // Two loops at volume 80: while the clip plays the sent frames reach 100 + 2000 and the
        // played count grows from local playback.
        assertEquals(0, effects.playEffect(1, 2, 80));
        assertEquals(80, effects.getEffectVolume(1));
        assertTrue(rig.awaitSent(100 + 2000));
        assertTrue(AudioRig.await(() -> rig.playedBytes.get() > played));
        // While paused only the mic is sent; resuming brings the clip back, and after the second
        // loop the observer reports id 1 and frames return to 100.
        assertEquals(0, effects.pauseEffect(1));
        assertTrue(rig.awaitSent(100));
        assertEquals(0, effects.resumeEffect(1));
        assertTrue(rig.awaitSent(100 + 2000));
        assertEquals(1, next(finished));
        assertTrue(rig.awaitSent(100));

        // A hundred loops, so stopAllEffects ends the effect long before its loops run out, and
        // the observer reports it then.
        assertEquals(0, effects.playEffect(1, 100, 100));
        assertTrue(rig.awaitSent(100 + 2000));
        assertEquals(0, effects.pauseAllEffects());
        assertTrue(rig.awaitSent(100));
        assertEquals(0, effects.resumeAllEffects());
        assertTrue(rig.awaitSent(100 + 2000));
        assertEquals(0, effects.stopAllEffects());
        assertEquals(1, next(finished));
        assertTrue(rig.awaitSent(100));

        // After unload the id is unknown: volume and play both give -1.
        assertEquals(0, effects.unloadEffect(1));
        assertEquals(-1, effects.getEffectVolume(1));
        assertEquals(-1, effects.playEffect(1, 1, 100));

        assertEquals(0, effects.preloadEffect(rig.wav("hum.wav", 16000, 300, 1000), 3, loaded::add));
        // The tick lasts 305 ms: 16000 * 305 / 1000 = 4880 frames at 2000.
        assertEquals(0, effects.preloadEffect(rig.wav("tick.wav", 16000, 305, 2000), 4, loaded::add));
        assertEquals(0, next(loaded));
        assertEquals(0, next(loaded));
        // The hum loops under the tick; with both playing, samples reach 100 + 1000 + 2000 = 3100.
        assertEquals(0, effects.playEffect(3, 100, 100));
        assertTrue(rig.awaitSent(100 + 1000));
        assertEquals(0, effects.playEffect(4, 1, 100));
        // The tick's first AudioTrack is taken from the manager's allEffects map before it is
        // replayed.
        Map<Integer, ?> all = ReflectionHelpers.getField(effects, "allEffects");
        AudioTrack first = ReflectionHelpers.getField(all.get(4), "audioTrack");
        assertFalse(humMixedTwiceBeforeTheTickEnds(rig));
        assertEquals(4, next(finished));
        assertEquals(0, effects.playEffect(4, 1, 100));
        // Replaying the finished tick leaves its earlier AudioTrack uninitialized, the state a
        // released track reports.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
        rig.close();
    }

    /**
     * Reads the sent frames until the tick over the hum has come and gone.
     */
    private static boolean humMixedTwiceBeforeTheTickEnds(AudioRig rig) throws InterruptedException {
        boolean tick = false;
        boolean twice = false;
        // A sample above 3000 flags the tick; a sample within 2 of 2100 = 100 + 1000 + 1000 sets
        // the other flag.
        for (short[] frame; (frame = rig.sent.poll(5, TimeUnit.SECONDS)) != null; ) {
            for (short sample : frame) {
                tick |= sample > 3000;
                twice |= Math.abs(sample - (100 + 1000 + 1000)) <= 2;
            }
            // Once the tick has been seen and a frame starts back at 1100, mic plus hum alone, the
            // tick is over and the flag is the answer; if frames stop for five seconds the method
            // gives true, failing the assertFalse.
            if (tick && Math.abs(frame[0] - (100 + 1000)) <= 2) {
                return twice;
            }
        }
        return true;
    }

    /**
     * A timeout yields Integer.MIN_VALUE rather than null, so the assertion fails on a value
     * instead of unboxing null.
     */
    private static int next(LinkedBlockingQueue<Integer> queue) throws InterruptedException {
        Integer value = queue.poll(5, TimeUnit.SECONDS);
        return value == null ? Integer.MIN_VALUE : value;
    }
}

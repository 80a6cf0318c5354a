/*
 * Drives the RCRTCAudioMixer singleton in a room whose mic gives samples of 100. A two-part WAV,
 * 1000 for its first second and 3000 for its second, is mixed into the sent frames and played
 * locally, with pause, seek, volume, looping and progress checked through the listener. PCM
 * written by an app thread then replaces the mic. Last, restarting a mix is shown to release the
 * previous AudioTrack. Listener events are read in order from a queue as state/reason strings,
 * with "end" for onMixEnd.
 */
package cn.rongcloud.rtc.core.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import cn.rongcloud.rtc.api.RCRTCAudioMixer;
import cn.rongcloud.rtc.api.RCRTCAudioMixer.MixingState;
import cn.rongcloud.rtc.api.RCRTCAudioMixer.MixingStateReason;
import cn.rongcloud.rtc.api.callback.RCRTCAudioMixingStateChangeListener;
import cn.rongcloud.rtc.utils.AudioUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioRig.TimedExtractor.class)
public class AudioMixerTest {
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Checked after the loops end: at least one position strictly between 0 and 1, and exactly 1.
     */
    private final List<Float> progress = new CopyOnWriteArrayList<>();

    @Test
    public void mixesMusicFileAndAppPcmIntoTheMicrophone() throws Exception {
        AudioRig rig = new AudioRig(true);
        RCRTCAudioMixer mixer = RCRTCAudioMixer.getInstance();
        mixer.setAudioMixingStateChangeListener(new RCRTCAudioMixingStateChangeListener() {
            @Override
            public void onStateChanged(MixingState state, MixingStateReason reason) {
                events.add(state + "/" + reason);
            }

            @Override
            public void onReportPlayingProgress(float position) {
                progress.add(position);
            }

            @Override
            public void onMixEnd() {
                events.add("end");
            }
        });
        String music = rig.wav("music.wav", 16000, 1000, 1000, 3000);
        // Duration of a file not yet mixed: two 1000 ms parts give 2000.
        assertEquals(2000, mixer.getDurationMillis(music));

        // Two loops in MIX mode; the first part gives sent frames of 100 + 1000.
        assertTrue(mixer.startMix(music, RCRTCAudioMixer.Mode.MIX, true, 2));
        assertEquals("PLAY/STARTED_BY_USER", next());
        assertEquals(2000, mixer.getDurationMillis());
        assertTrue(rig.awaitSent(100 + 1000));
        assertTrue(AudioRig.await(() -> rig.playedBytes.get() > 0));

        // The mixer's own AudioTrack, read by reflection to check its play state.
        AudioTrack track = ReflectionHelpers.getField(mixer, "mAudioTrack");
        mixer.pause();
        assertEquals("PAUSED/PAUSED_BY_USER", next());
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
        assertTrue(rig.awaitSent(100));
        // Seeking while paused keeps the track paused; resuming at volume 50 gives 100 +
        // round(1000 * AudioUtil.linearToLog(50)) from the first part.
        mixer.seekTo(0.25f);
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
        mixer.setMixingVolume(50);
        mixer.resume();
        assertEquals("PLAY/RESUMED_BY_USER", next());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        assertTrue(rig.awaitSent(100 + Math.round(1000 * AudioUtil.linearToLog(50))));
        mixer.setMixingVolume(100);

        // At 0.5 the second part starts: 100 + 3000. When it ends the first loop is reported
        // complete and the second loop starts back on 1000.
        mixer.seekTo(0.5f);
        assertTrue(rig.awaitSent(100 + 3000));
        assertEquals("STOPPED/ONE_LOOP_COMPLETED", next());
        assertEquals("PLAY/START_NEW_LOOP", next());
        assertTrue(rig.awaitSent(100 + 1000));
        // 0.9 of 2000 ms leaves about 200 ms; onMixEnd comes before the final stop event, and
        // frames return to the mic's 100.
        mixer.seekTo(0.9f);
        assertEquals("end", next());
        assertEquals("STOPPED/ALL_LOOPS_COMPLETED", next());
        assertTrue(rig.awaitSent(100));
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> p > 0 && p < 1));
        assertTrue(progress.contains(1f));

        assertTrue(mixer.start());
        assertEquals("PLAY/STARTED_BY_USER", next());
        // 1600 bytes of little-endian samples of 500: 800 samples, 50 ms at 16 kHz mono.
        byte[] pcm = new byte[1600];
        for (int i = 0; i < pcm.length; i += 2) {
            pcm[i] = (byte) 500;
            pcm[i + 1] = (byte) (500 >> 8);
        }
        // Writes in a loop until interrupted; in REPLACE mode the sent frames are 500 alone, not
        // 500 plus the mic's 100.
        Thread app = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                mixer.write(pcm, 16000, 1, AudioFormat.ENCODING_PCM_16BIT, 100, RCRTCAudioMixer.Mode.REPLACE);
            }
        });
        app.start();
        assertTrue(rig.awaitSent(500));
        // The mixer is stopped before the writer is interrupted; the stop is reported and the mic
        // returns.
        mixer.stop();
        app.interrupt();
        assertEquals("STOPPED/STOPPED_BY_USER", next());
        assertTrue(rig.awaitSent(100));

        ((AudioMixer) mixer).setDefaultAudioStream(null);
        assertTrue(mixer.startMix(music, RCRTCAudioMixer.Mode.MIX, true, 1));
        AudioTrack first = ReflectionHelpers.getField(mixer, "mAudioTrack");
        assertTrue(mixer.startMix(music, RCRTCAudioMixer.Mode.MIX, true, 1));
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
        mixer.stop();
        rig.close();
    }

    /**
     * Gives null after five seconds without an event, which fails the comparison.
     */
    private String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }
}

/*
 * Exercises the audio device layer against Robolectric's shadowed recorder, player and audio
 * manager. A first host shows that the scenario chosen at engine init reaches the media server's
 * exchange request. An AudioRig with its own device manager and a mic of 1000 then checks capture
 * constraints and record source per scenario. Next, the capture listener, voice beautifier and
 * remote PCM listener each replace the audio. Last come ear monitoring's record source, the
 * interruption event and speaker routing with a wired headset. All steps share one rig and run in
 * order, most undoing their change before the next.
 */
package cn.rongcloud.rtc.core.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Environment;

import cn.rongcloud.rtc.RtcHost;
import cn.rongcloud.rtc.api.RCRTCAudioRouteManager;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.api.stream.RCRTCAudioStreamConfig;
import cn.rongcloud.rtc.base.RCRTCAudioEventCode;
import cn.rongcloud.rtc.base.RCRTCAudioFrame;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.rongRTC.DevicesUtils;
import cn.rongcloud.rtc.earmonitor.EarMonitorManager;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.plugin.VoiceBeautifierPlugin;
import cn.rongcloud.rtc.utils.AudioUtil;
import cn.rongcloud.rtc.utils.PCMFileWriter;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioDeviceTest {

    @Test
    public void captureSettingsRouteAndAudioHooksActOnTheDevices() throws Exception {
        RtcHost host = new RtcHost("alice", null);
        host.engine.init(host.app, RCRTCConfig.Builder.create().build(),
                RCRTCAudioStreamConfig.Builder.create().buildMusicClassRoomMode());
        RtcHost.Result<Object> published = new RtcHost.Result<>();
        host.join("room1").getLocalUser().publishStream(host.engine.getDefaultAudioStream(), published);
        published.get();
        // The scenario from the stream config given to init is sent as extend.audioScenario in the
        // first /exchange call the media server recorded.
        assertEquals(RCRTCParamsType.AudioScenario.MUSIC_CLASSROOM.getValue(), host.media.calls("/exchange").get(0)
                .json().getJSONObject("extend").getInt("audioScenario"));
        host.close();

        // Set before the rig is built, so every AudioRecord read from here on gives samples of
        // 1000.
        AudioRig.micValue = 1000;
        AudioRig rig = new AudioRig(false);
        RTCEngineImpl engine = rig.host.engine;
        AudioManager audioManager = (AudioManager) rig.app.getSystemService(Context.AUDIO_SERVICE);

        // Constraints as built for the default mode; constraint() gives null for a key that is not
        // set, which would fail these checks.
        assertEquals("true", constraint(rig, "googDAEchoCancellation"));
        assertEquals("false", constraint(rig, "googEchoCancellation"));
        assertEquals("false", constraint(rig, "googNoiseSuppression"));
        assertEquals("true", constraint(rig, "googHighpassFilter"));
        // Sent samples equal to the mic's 1000 show no gain in the default scenario, which records
        // from VOICE_COMMUNICATION.
        assertTrue(rig.awaitSent(1000));
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, AudioRig.recordSource);
        boolean[] synced = new boolean[1];
        // The callback has run by the time switchSpeechMusicMode returns, as synced shows; the
        // music scenario then turns echo cancellation on, the high-pass filter off and the play
        // mode to MUSIC.
        rig.adm.switchSpeechMusicMode(null, RCRTCParamsType.AudioScenario.MUSIC_CLASSROOM, () -> synced[0] = true);
        assertTrue(synced[0]);
        assertEquals("true", constraint(rig, "googEchoCancellation"));
        assertEquals("false", constraint(rig, "googHighpassFilter"));
        assertEquals(DevicesUtils.AudioPlayMode.MUSIC, DevicesUtils.getPlayMode());
        // In the music scenario the 1000 samples arrive as 1000 times AudioUtil.linearToLog(80),
        // rounded, and recording moves to the DEFAULT source.
        assertTrue(rig.awaitSent(Math.round(1000 * AudioUtil.linearToLog(80))));
        assertEquals(MediaRecorder.AudioSource.DEFAULT, AudioRig.recordSource);
        // A null callback is accepted; back in the default scenario the samples return to 1000.
        rig.adm.switchSpeechMusicMode(null, RCRTCParamsType.AudioScenario.DEFAULT, null);
        assertTrue(rig.awaitSent(1000));

        // Writes mic.pcm under ARTCRecord in external storage, the file read back below.
        PCMFileWriter dump = new PCMFileWriter("mic");
        rig.adm.setAudioDataListener(frame -> {
            dump.write(frame.getBytes());
            // The listener dumps the captured bytes and returns a frame of 7s, which then replaces
            // what is sent.
            return filled(frame.getBytes().length, 7);
        });
        assertTrue(rig.awaitSent(7));
        rig.adm.setAudioDataListener(null);
        dump.close();
        // Read after close; the dump holds the original capture, not the replacement.
        byte[] dumped = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "ARTCRecord/mic.pcm").toPath());
        assertTrue(dumped.length > 0);
        // First sample decoded little-endian: 1000 is 0x03E8, stored as bytes 0xE8 then 0x03, and
        // 232 | (3 << 8) gives 1000 again.
        assertEquals(1000, (dumped[0] & 0xff) | (dumped[1] << 8));
        rig.adm.setVoiceBeautifier(new VoiceBeautifierPlugin() {
            @Override
            public void init(Context context) {
            }

            @Override
            public void unInit() {
            }

            @Override
            public void process(ByteBuffer buffer, int size) {
                // The plugin overwrites the first size bytes of the buffer in place with samples
                // of 9, and the sent frames follow.
                buffer.put(0, filled(size, 9), 0, size);
            }
        });
        assertTrue(rig.awaitSent(9));
        // Removing the plugin brings the sent frames back to the raw mic value.
        rig.adm.setVoiceBeautifier(null);
        assertTrue(rig.awaitSent(1000));

        LinkedBlockingQueue<RCRTCAudioFrame> remote = new LinkedBlockingQueue<>();
        rig.adm.setRemoteAudioPCMBufferListener(frame -> {
            remote.add(frame);
            return filled(frame.getBytes().length, 5);
        });
        // Baseline taken before playout starts, so growth past it comes from this playout.
        int played = rig.playedBytes.get();
        ((CustomAudioDeviceModule) rig.adm.getAudioDeviceModule()).setPlayout(true);
        // A remote frame reaching the listener within five seconds, and the played count growing,
        // show playout runs through the listener to an AudioTrack.
        assertNotNull(remote.poll(5, TimeUnit.SECONDS));
        assertTrue(AudioRig.await(() -> rig.playedBytes.get() > played));

        new EarMonitorManager().enable(true);
        // resetAudioInput restarts capture under the ear-monitor setting, and the new AudioRecord
        // uses the MIC source.
        rig.adm.resetAudioInput();
        assertTrue(AudioRig.await(() -> AudioRig.recordSource == MediaRecorder.AudioSource.MIC));
        new EarMonitorManager().enable(false);

        LinkedBlockingQueue<RCRTCAudioEventCode> audioEvents = new LinkedBlockingQueue<>();
        engine.registerEventListener(new IRCRTCEngineEventListener() {
            @Override
            public void onLocalAudioEventNotify(RCRTCAudioEventCode event) {
                audioEvents.add(event);
            }
        });
        AudioRecordingConfiguration config = shadowOf(audioManager).createActiveRecordingConfiguration(
                1, MediaRecorder.AudioSource.MIC, rig.app.getPackageName());
        // mClientSilenced is the field behind AudioRecordingConfiguration.isClientSilenced;
        // setting it marks this app's MIC recording as silenced, and passing true to
        // setActiveRecordingConfigurations notifies the registered callbacks.
        ReflectionHelpers.setField(config, "mClientSilenced", true);
        shadowOf(audioManager).setActiveRecordingConfigurations(Collections.singletonList(config), true);
        // The engine turns the silenced recording into an IN_INTERRUPTION event for its listener.
        assertEquals(RCRTCAudioEventCode.IN_INTERRUPTION, audioEvents.poll(5, TimeUnit.SECONDS));

        // Before the route manager is initialised, enableSpeaker switches the speakerphone on
        // directly.
        engine.enableSpeaker(true);
        assertTrue(audioManager.isSpeakerphoneOn());
        RCRTCAudioRouteManager.getInstance().init(rig.app);
        // With the route manager running, a wired headset keeps the speakerphone off even when the
        // speaker is asked for; routing changes land asynchronously, hence the waits.
        audioManager.setWiredHeadsetOn(true);
        engine.enableSpeaker(true);
        assertTrue(AudioRig.await(() -> !audioManager.isSpeakerphoneOn()));
        audioManager.setWiredHeadsetOn(false);
        engine.enableSpeaker(true);
        assertTrue(AudioRig.await(audioManager::isSpeakerphoneOn));
        RCRTCAudioRouteManager.getInstance().unInit();
        rig.close();
    }

    /**
     * Returns the value of the first mandatory audio constraint with the key, or null when the
     * device manager does not set it.
     */
    private static String constraint(AudioRig rig, String key) {
        for (MediaConstraints.KeyValuePair pair : rig.adm.getAudioConstraints().mandatory) {
            if (pair.getKey().equals(key)) {
                return pair.getValue();
            }
        }
        return null;
    }

    /**
     * Builds little-endian 16-bit samples equal to value (0 to 255): only each even low byte is
     * set, high bytes stay 0, and an odd final byte is left 0. For size 4 and value 7 it gives 07
     * 00 07 00, two samples of 7.
     */
    private static byte[] filled(int size, int value) {
        byte[] bytes = new byte[size];
        for (int i = 0; i + 1 < size; i += 2) {
            bytes[i] = (byte) value;
        }
        return bytes;
    }
}

/*
 * Shows that ear monitoring in a room moves recording from the VOICE_COMMUNICATION source to MIC,
 * and back again once it is switched off. Meanwhile the engine reports the MIC source, and the mic
 * keeps reaching the sent frames.
 */
package cn.rongcloud.rtc.core.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaRecorder;

import cn.rongcloud.rtc.earmonitor.EarMonitorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EarMonitorTest {

    @Test
    public void earMonitoringInARoomRecordsTheMicrophoneFromTheMicSource() throws Exception {
        AudioRig rig = new AudioRig(true);
        // Publishing the mic opens a recorder on VOICE_COMMUNICATION; the wait covers recording
        // starting asynchronously.
        assertTrue(AudioRig.await(() -> AudioRig.recordSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION));

        EarMonitorManager earMonitor = new EarMonitorManager();
        earMonitor.enableEarMonitoring(true);
        // The recorder is reopened with MIC, and the engine's reported record source agrees.
        assertTrue(AudioRig.await(() -> AudioRig.recordSource == MediaRecorder.AudioSource.MIC));
        assertEquals(MediaRecorder.AudioSource.MIC, rig.host.engine.getRecordAudioSource());
        // Mic samples of 100 still arrive after the switch.
        assertTrue(rig.awaitSent(100));
        earMonitor.enableEarMonitoring(false);
        assertTrue(AudioRig.await(() -> AudioRig.recordSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION));
        rig.close();
    }
}

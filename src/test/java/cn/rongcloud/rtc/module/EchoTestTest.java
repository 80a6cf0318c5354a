/*
 * Checks the echo test end to end through Robolectric's audio shadows. The recorder source fills
 * every read with a repeating four-byte pattern and the track listener collects all played bytes.
 * The test waits for one full round, stops the echo test, checks each played byte equals the
 * pattern at the same index, and checks nothing more is played afterwards.
 */
package cn.rongcloud.rtc.module;

import static org.junit.Assert.assertEquals;

import cn.rongcloud.rtc.RtcHost;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class EchoTestTest {

    @Test
    public void echoTestPlaysTheMicBackAfterTheRoundAndStops() throws Exception {
        final byte[] pattern = {0x11, 0x22, 0x33, 0x44};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = pattern[i % pattern.length];
                }
                // Reports the full size as read, so the recorder never sees a short read.
                return size;
            }
        });
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // The listener and the test thread both touch the stream, so every access holds its
            // monitor, as size() does.
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });
        RtcHost host = new RtcHost("echo");
        try {
            host.engine.startEchoTest(2);
            // one round: 2 s of 48 kHz stereo 16-bit audio
            final int round = 2 * 48000 * 2 * 2;
            // round = 2 s * 48000 Hz * 2 channels * 2 bytes = 384000 bytes; null keeps await
            // polling until that much has been played.
            RtcHost.await(() -> size(played) >= round ? true : null);
            host.engine.stopEchoTest();
            // runWithScissors with an empty task returns only after the engine handler has run the
            // work posted before it, including the stop.
            host.engine.getHandler().runWithScissors(() -> { }, RtcHost.TIMEOUT);
            // Byte count right after the stop; it must still hold after the pause below.
            int stopped = size(played);
            byte[] pcm;
            synchronized (played) {
                pcm = played.toByteArray();
            }
            for (int i = 0; i < pcm.length; i++) {
                assertEquals(pattern[i % pattern.length], pcm[i]);
            }
            // Gives a player that kept running 200 ms to write more; the size must equal the count
            // taken at stop.
            Thread.sleep(200);
            assertEquals(stopped, size(played));
        } finally {
            host.close();
        }
    }

    private static int size(ByteArrayOutputStream out) {
        synchronized (out) {
            return out.size();
        }
    }
}

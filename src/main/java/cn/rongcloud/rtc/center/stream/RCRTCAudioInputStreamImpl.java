/*
 * Hands decoded audio of a remote track to an app listener. setTrack keeps one shared sink on the
 * current audio track, and that sink turns each callback into an RCRTCAudioFrame for whichever
 * listener is set at that moment.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.base.RCRTCAudioFrame;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.AudioTrackSink;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import java.nio.ByteBuffer;

/**
 * A remote audio stream; the listener gets each decoded frame of its track.
 */
public class RCRTCAudioInputStreamImpl extends RCInputStreamImpl implements RCRTCAudioInputStream {

    /**
     * Volatile because it is written by the setter and read inside the sink, which may run on
     * another thread; null turns delivery off.
     */
    private volatile IRCRTCAudioDataListener audioDataListener;
    private final AudioTrackSink sink = new AudioTrackSink() {
        @Override
        public void onData(ByteBuffer audioData, int bitsPerSample, int sampleRate, int numberOfChannels,
                int numberOfFrames, long absoluteCaptureTimestampMs) {
            // Reading the field once keeps a concurrent setAudioDataListener(null) from causing a
            // null call between the check and the call.
            IRCRTCAudioDataListener listener = audioDataListener;
            if (listener != null) {
                // Copies the bytes from the buffer's position to its limit, which advances that
                // position; no copy is made while no listener is set.
                byte[] bytes = new byte[audioData.remaining()];
                audioData.get(bytes);
                RCRTCAudioFrame frame = new RCRTCAudioFrame();
                frame.setBytes(bytes);
                frame.setChannels(numberOfChannels);
                frame.setSampleRate(sampleRate);
                // Bits become bytes: 16-bit samples give 2.
                frame.setBytesPerSample(bitsPerSample / 8);
                listener.onAudioFrame(frame);
            }
        }
    };

    public RCRTCAudioInputStreamImpl(String userId, String tag, String streamId) {
        super(userId, tag, streamId, RCRTCMediaType.AUDIO);
    }

    public RCRTCAudioInputStreamImpl(String userId, MediaResourceInfo info) {
        super(userId, info);
    }

    @Override
    public void setAudioDataListener(IRCRTCAudioDataListener listener) {
        this.audioDataListener = listener;
    }

    @Override
    public synchronized void setTrack(MediaStreamTrack track) {
        MediaStreamTrack old = getTrack();
        super.setTrack(track);
        // The sink moves only to a different audio track, so setting the same track twice never
        // adds it twice, and it is taken off a replaced audio track first.
        if (track instanceof AudioTrack && track != old) {
            if (old instanceof AudioTrack) {
                ((AudioTrack) old).removeSink(sink);
            }
            ((AudioTrack) track).addSink(sink);
        }
    }
}

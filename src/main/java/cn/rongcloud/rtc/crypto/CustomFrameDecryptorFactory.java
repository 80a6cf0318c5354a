/*
 * Keeps two maps, audio and video, of the decryptors it has handed out, keyed by track id. An
 * entry is dropped by the matching release method or by the receiver-dispose callback for either
 * kind, and release drops all of them at once. The kind and stream id are only logged.
 */
package cn.rongcloud.rtc.crypto;

import cn.rongcloud.rtc.core.FrameDecryptor;
import cn.rongcloud.rtc.core.RtpReceiver;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one frame decryptor per received track and forgets it when the track's receiver or
 * stream goes away. Frames pass through unchanged.
 */
public class CustomFrameDecryptorFactory implements RtpReceiver.DisposeObserver {

    private static final String TAG = "CustomFrameDecryptorFactory";
    /**
     * One instance for the process, created eagerly when the class loads.
     */
    private static final CustomFrameDecryptorFactory INSTANCE = new CustomFrameDecryptorFactory();

    private final Map<String, FrameDecryptor> audioDecryptors = new ConcurrentHashMap<>();
    private final Map<String, FrameDecryptor> videoDecryptors = new ConcurrentHashMap<>();

    public static CustomFrameDecryptorFactory getInstance() {
        return INSTANCE;
    }

    public FrameDecryptor createCustomAudioFrameDecryptor(String kind, String trackId, String streamId) {
        return create(audioDecryptors, kind, trackId, streamId);
    }

    public FrameDecryptor createCustomVideoFrameDecryptor(String kind, String trackId, String streamId) {
        return create(videoDecryptors, kind, trackId, streamId);
    }

    private FrameDecryptor create(Map<String, FrameDecryptor> decryptors, String kind, String trackId,
                                  String streamId) {
        FinLog.i(TAG, "create decryptor kind: " + kind + " , trackId: " + trackId + " , streamId: " + streamId);
        FrameDecryptor decryptor = new FrameDecryptor() {
            @Override
            public byte[] decrypt(byte[] frame) {
                return frame;
            }
        };
        // A second decryptor for the same track id replaces the first in the map; a null track id
        // throws, as ConcurrentHashMap takes no null keys.
        decryptors.put(trackId, decryptor);
        return decryptor;
    }

    public void releaseAudioDecryptor(String trackId) {
        audioDecryptors.remove(trackId);
    }

    public void releaseVideoDecryptor(String trackId) {
        videoDecryptors.remove(trackId);
    }

    @Override
    public void onRtpReceiverDisposed(String trackId) {
        // The id is removed from both maps since the callback does not say which kind the receiver
        // carried.
        audioDecryptors.remove(trackId);
        videoDecryptors.remove(trackId);
    }

    public void release() {
        audioDecryptors.clear();
        videoDecryptors.clear();
    }
}

/*
 * Keeps per-track maps of the encryptors handed out for audio and video senders. Entries leave
 * when a sender is disposed, or all at once on release, and the kind and stream id are only
 * logged.
 */
package cn.rongcloud.rtc.crypto;

import cn.rongcloud.rtc.core.FrameEncryptor;
import cn.rongcloud.rtc.core.RtpSender;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one frame encryptor per published track and forgets it when the track's sender is
 * disposed. Frames pass through unchanged.
 */
public class CustomFrameEncryptorFactory implements RtpSender.DisposeObserver {

    private static final String TAG = "CustomFrameEncryptorFactory";
    /**
     * One instance for the process, created eagerly when the class loads.
     */
    private static final CustomFrameEncryptorFactory INSTANCE = new CustomFrameEncryptorFactory();

    private final Map<String, FrameEncryptor> audioEncryptors = new ConcurrentHashMap<>();
    private final Map<String, FrameEncryptor> videoEncryptors = new ConcurrentHashMap<>();

    public static CustomFrameEncryptorFactory getInstance() {
        return INSTANCE;
    }

    public FrameEncryptor createCustomAudioFrameEncryptor(String kind, String trackId, String streamId) {
        return create(audioEncryptors, kind, trackId, streamId);
    }

    public FrameEncryptor createCustomVideoFrameEncryptor(String kind, String trackId, String streamId) {
        return create(videoEncryptors, kind, trackId, streamId);
    }

    private FrameEncryptor create(Map<String, FrameEncryptor> encryptors, String kind, String trackId,
                                  String streamId) {
        FinLog.i(TAG, "create encryptor kind: " + kind + " , trackId: " + trackId + " , streamId: " + streamId);
        FrameEncryptor encryptor = new FrameEncryptor() {
            @Override
            public byte[] encrypt(byte[] frame) {
                return frame;
            }
        };
        // The same track id replaces the earlier entry; a null id throws, since ConcurrentHashMap
        // takes no null keys.
        encryptors.put(trackId, encryptor);
        return encryptor;
    }

    @Override
    public void onRtpSenderDisposed(String trackId) {
        // Removed from both maps because the callback gives only the track id.
        audioEncryptors.remove(trackId);
        videoEncryptors.remove(trackId);
    }

    public void release() {
        audioEncryptors.clear();
        videoEncryptors.clear();
    }
}

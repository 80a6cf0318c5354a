// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

public class RtpReceiver {
    public interface DisposeObserver {
        void onRtpReceiverDisposed(String trackId);
    }

    public interface Observer {
        void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType);
    }

    private final MediaStreamTrack track;
    private volatile Observer observer;
    private boolean firstPacketReceived;
    private volatile FrameDecryptor frameDecryptor;
    private volatile DisposeObserver disposeObserver;
    private volatile boolean disposed;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public void SetObserver(Observer observer) {
        this.observer = observer;
    }

    /**
     * Media of the track arrives: the observer hears of the first packet once, and from then on until disposed the
     * track is decoded (the stand-in's media is blank: silent 10 ms frames of 48 kHz mono audio, black 640x480
     * pictures 15 times a second).
     */
    void onFirstPacketReceived() {
        Observer current;
        synchronized (this) {
            if (firstPacketReceived || disposed) {
                return;
            }
            firstPacketReceived = true;
            current = observer;
        }
        Thread decoder = new Thread(this::decode, "RtpReceiver-" + track.id());
        decoder.setDaemon(true);
        decoder.start();
        if (current != null) {
            current.onFirstPacketReceived(MediaStreamTrack.AUDIO_TRACK_KIND.equals(track.kind())
                    ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
        }
    }

    private void decode() {
        byte[] pcm = new byte[960];
        NV21Buffer picture = new NV21Buffer(new byte[640 * 480 * 3 / 2], 640, 480);
        try {
            while (!disposed) {
                if (track instanceof AudioTrack) {
                    ((AudioTrack) track).deliver(pcm, 48000, 1);
                    Thread.sleep(10);
                } else {
                    ((VideoTrack) track).deliver(new VideoFrame(picture, 0, System.nanoTime()));
                    Thread.sleep(66);
                }
            }
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * The decryptor is only stored here and cleared on dispose, and no frame ever passes through
     * it, unlike the media engine, which decrypts each received frame with it before decoding.
     */
    public void setCustomFrameDecryptor(FrameDecryptor frameDecryptor) {
        this.frameDecryptor = frameDecryptor;
    }

    public void setDisposeObserver(DisposeObserver observer) {
        this.disposeObserver = observer;
    }

    public void dispose() {
        DisposeObserver observer;
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            observer = disposeObserver;
            disposeObserver = null;
            frameDecryptor = null;
        }
        track.dispose();
        if (observer != null) {
            observer.onRtpReceiverDisposed(track.id());
        }
    }
}

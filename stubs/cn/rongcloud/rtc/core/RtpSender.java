// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

public class RtpSender {
    public interface DisposeObserver {
        void onRtpSenderDisposed(String trackId);
    }

    private final MediaStreamTrack track;
    private volatile FrameEncryptor frameEncryptor;
    private volatile DisposeObserver disposeObserver;
    private volatile boolean disposed;
    long bytesSent;
    long sentAtMs;
    long framesSent;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }

    /**
     * Only stored, then cleared on dispose; no frame is encrypted here, unlike the engine, which
     * encrypts each outgoing frame.
     */
    public void setCustomFrameEncryptor(FrameEncryptor frameEncryptor) {
        this.frameEncryptor = frameEncryptor;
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
            frameEncryptor = null;
        }
        if (observer != null) {
            observer.onRtpSenderDisposed(track.id());
        }
    }
}

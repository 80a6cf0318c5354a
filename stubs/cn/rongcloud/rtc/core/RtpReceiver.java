// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

public class RtpReceiver {
    public interface DisposeObserver {
        void onRtpReceiverDisposed(String trackId);
    }

    private final MediaStreamTrack track;
    private volatile FrameDecryptor frameDecryptor;
    private volatile DisposeObserver disposeObserver;
    private volatile boolean disposed;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }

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

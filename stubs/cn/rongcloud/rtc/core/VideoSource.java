// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

public class VideoSource {
    private final boolean isScreencast;
    private volatile boolean capturing;
    private volatile int outWidth;
    private volatile int outHeight;
    private volatile int outFps;
    private volatile int frameWidth;
    private volatile int frameHeight;
    private volatile long framesCaptured;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            capturing = success;
        }

        @Override
        public void onCapturerStopped() {
            capturing = false;
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            VideoFrame.Buffer buffer = frame.getBuffer();
            if (buffer != null) {
                frameWidth = buffer.getWidth();
                frameHeight = buffer.getHeight();
            }
            framesCaptured++;
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void adaptOutputFormat(int width, int height, int fps) {
        outWidth = width;
        outHeight = height;
        outFps = fps;
    }

    boolean isCapturing() {
        return capturing;
    }

    int getSentWidth() {
        return outWidth > 0 && frameWidth > outWidth ? outWidth : frameWidth;
    }

    int getSentHeight() {
        return outHeight > 0 && frameHeight > outHeight ? outHeight : frameHeight;
    }

    int getSentFps() {
        return outFps;
    }

    long getFramesCaptured() {
        return framesCaptured;
    }

    public void dispose() {
        capturing = false;
    }
}

// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

public class VideoSource {
    private final boolean isScreencast;
    private volatile int outWidth;
    private volatile int outHeight;
    private volatile int outFps;
    private volatile int frameWidth;
    private volatile int frameHeight;
    private volatile long framesCaptured;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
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

    int getSentWidth() {
        return Math.round(frameWidth * scale());
    }

    int getSentHeight() {
        return Math.round(frameHeight * scale());
    }

    private float scale() {
        return outWidth > 0 && outHeight > 0 ? Math.min(1f, Math.min(
                (float) Math.max(outWidth, outHeight) / Math.max(frameWidth, frameHeight),
                (float) Math.min(outWidth, outHeight) / Math.min(frameWidth, frameHeight))) : 1f;
    }

    int getSentFps() {
        return outFps;
    }

    long getFramesCaptured() {
        return framesCaptured;
    }

    public void dispose() {
    }
}

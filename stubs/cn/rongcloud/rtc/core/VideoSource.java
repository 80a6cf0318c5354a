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
        return capped(frameWidth, frameHeight);
    }

    int getSentHeight() {
        return capped(frameHeight, frameWidth);
    }

    private int capped(int side, int otherSide) {
        return outWidth > 0 && outHeight > 0 ? Math.min(side, side >= otherSide
                ? Math.max(outWidth, outHeight) : Math.min(outWidth, outHeight)) : side;
    }

    int getSentFps() {
        return outFps;
    }

    long getFramesCaptured() {
        return framesCaptured;
    }

    /**
     * An empty body here; WebRTC's VideoSource.dispose releases its native source.
     */
    public void dispose() {
    }
}

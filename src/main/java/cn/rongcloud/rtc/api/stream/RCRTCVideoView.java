/*
 * Sizes a SurfaceView to the video it shows. onFrame or setVideoSize record the upright frame
 * size, setVideoSampleAspectRatio records the pixel aspect ratio, and each change posts a layout
 * request. onMeasure then fits the largest rectangle of that display aspect into the space the
 * parent offers.
 */
package cn.rongcloud.rtc.api.stream;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import cn.rongcloud.rtc.core.VideoFrame;

/**
 * Video view. Mirroring flips the view horizontally; once the video size is known the view keeps
 * the video's display aspect ratio inside the space it is given.
 */
public class RCRTCVideoView extends SurfaceView {
    private int videoWidth;
    private int videoHeight;
    /**
     * Sample aspect ratio as a fraction; 1/1 means square pixels.
     */
    private int sarNum = 1;
    private int sarDen = 1;

    public RCRTCVideoView(Context context) {
        super(context);
    }

    public RCRTCVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Posted so it may be called from any thread; scaleX flips only how the view is drawn, not the
     * frames.
     */
    public void setMirror(final boolean mirror) {
        post(new Runnable() {
            @Override
            public void run() {
                setScaleX(mirror ? -1f : 1f);
            }
        });
    }

    /**
     * Shows one frame: the view takes the frame's upright size (rotation applied).
     */
    public void onFrame(VideoFrame frame) {
        VideoFrame.Buffer buffer = frame.getBuffer();
        // Rotation 90 or 270 swaps width and height; for example, a 640x480 buffer at 90 is laid
        // out as 480x640.
        if (frame.getRotation() % 180 == 0) {
            setVideoSize(buffer.getWidth(), buffer.getHeight());
        } else {
            setVideoSize(buffer.getHeight(), buffer.getWidth());
        }
    }

    public void setVideoSize(int width, int height) {
        // Unchanged sizes return early, so calling this for every frame requests layout only when
        // the size changes.
        if (videoWidth == width && videoHeight == height) {
            return;
        }
        videoWidth = width;
        videoHeight = height;
        // Posted because this may be called off the UI thread, where layout requests belong.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    public void setVideoSampleAspectRatio(int num, int den) {
        // Zero or negative parts fall back to square pixels rather than dividing by zero later in
        // onMeasure.
        if (num <= 0 || den <= 0) {
            num = 1;
            den = 1;
        }
        if (sarNum == num && sarDen == den) {
            return;
        }
        sarNum = num;
        sarDen = den;
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Before the video size is known both are 0, so getDefaultSize gives the parent's offer
        // for AT_MOST and EXACTLY specs and 0 for UNSPECIFIED.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            // Display aspect is width*sarNum over height*sarDen; for example, 640x480 at 1/1 gives
            // 1.333, and in a 1000x600 space 1000 > 600*1.333 = 800, so width shrinks to 800 and
            // height stays 600.
            double aspect = (double) videoWidth * sarNum / ((double) videoHeight * sarDen);
            if (width > height * aspect) {
                width = (int) Math.round(height * aspect);
            } else {
                // Otherwise width fits and height shrinks; for example, a 400x600 space gives
                // height round(400/1.333) = 300.
                height = (int) Math.round(width / aspect);
            }
        }
        setMeasuredDimension(width, height);
    }
}

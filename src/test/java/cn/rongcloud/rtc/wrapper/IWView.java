/*
 * A video view for the wrapper tests that reports itself as the NORMAL view type and lets a test
 * block until the view measures to an expected height.
 */
package cn.rongcloud.rtc.wrapper;

import android.content.Context;

import cn.rongcloud.rtc.RtcHost;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWViewType;
import cn.rongcloud.rtc.wrapper.core.IRCRTCIWView;

/** The caller's video view. */
public class IWView extends RCRTCVideoView implements IRCRTCIWView {

    public IWView(Context context) {
        super(context);
    }

    @Override
    public RCRTCIWViewType getViewType() {
        return RCRTCIWViewType.NORMAL;
    }

    /** Waits until the view, given at most 480x480, lays out at the height the video's aspect ratio asks for. */
    public void awaitHeightIn480(int height) {
        RtcHost.await(() -> {
            // Both specs are AT_MOST 480, so for a 640x480 video the width stays 480 and the
            // height comes out at 480*480/640 = 360, the value the tests wait for.
            measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(480, MeasureSpec.AT_MOST));
            return getMeasuredHeight() == height ? true : null;
        });
    }
}

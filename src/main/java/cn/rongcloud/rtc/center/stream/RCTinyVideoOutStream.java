/*
 * Second video layer of the local user, sent next to the camera stream at its own resolution; as
 * an RCTinyVideoOutStream its mute is not passed to the engine by RCOutputStreamImpl.mute.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.utils.RCConsts;

/**
 * The small layer published next to the default camera stream. It gets the camera's frames and
 * sends them at its own, smaller resolution. Its id is the camera stream's id plus TINY.
 */
public class RCTinyVideoOutStream extends RCVideoOutStreamImpl {

    public static final String TINY = "_tiny";

    public RCTinyVideoOutStream(String userId) {
        super(RCConsts.TAG_DEFAULT_TINY, userId);
    }

    public void setResolution(RCRTCParamsType.RCRTCVideoResolution resolution) {
        // A null resolution is ignored; otherwise the current frame rate is kept and only the
        // resolution changes, which also re-adapts an attached track's source.
        if (resolution == null) {
            return;
        }
        setVideoConfig(RCRTCVideoStreamConfig.Builder.create()
                .setVideoResolution(resolution)
                .setVideoFps(getVideoFps())
                .build());
    }

    @Override
    public RCRTCStreamType getStreamType() {
        return RCRTCStreamType.TINY;
    }
}

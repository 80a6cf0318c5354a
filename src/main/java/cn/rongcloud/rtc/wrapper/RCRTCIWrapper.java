/*
 * Stateless converters between the wrapper's own enums and models and the engine's types. They are
 * used when joining rooms, reporting streams and configuring live mixes. Each method is a pure
 * mapping with no shared state, and unknown or null inputs mostly fall back to a default rather
 * than throwing.
 */
package cn.rongcloud.rtc.wrapper;

import cn.rongcloud.rtc.api.RCRTCMixConfig;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.base.RCRTCAudioFrame;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCRemoteVideoFrame;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWLiveMixLayoutMode;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWLiveMixRenderMode;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWMediaType;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWRole;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWStreamType;
import cn.rongcloud.rtc.wrapper.module.RCRTCIWAudioFrame;
import cn.rongcloud.rtc.wrapper.module.RCRTCIWCustomLayout;
import cn.rongcloud.rtc.wrapper.module.RCRTCIWVideoFrame;
import cn.rongcloud.rtc.wrapper.setup.RCRTCIWRoomSetup;

public class RCRTCIWrapper {

    /**
     * Only CUSTOM maps to CUSTOM; every other engine type, including null, becomes NORMAL, so FILE
     * is never produced here.
     */
    public static RCRTCIWStreamType toStreamType(RCRTCStream.RCRTCType type) {
        return type == RCRTCStream.RCRTCType.CUSTOM ? RCRTCIWStreamType.CUSTOM : RCRTCIWStreamType.NORMAL;
    }

    /**
     * Anything other than AUDIO or VIDEO, null included, becomes AUDIO_VIDEO.
     */
    public static RCRTCIWMediaType toMediaType(RCRTCMediaType type) {
        if (type == RCRTCMediaType.AUDIO) {
            return RCRTCIWMediaType.AUDIO;
        }
        if (type == RCRTCMediaType.VIDEO) {
            return RCRTCIWMediaType.VIDEO;
        }
        return RCRTCIWMediaType.AUDIO_VIDEO;
    }

    /**
     * Role is checked before media. MEETING_MEMBER always gives MEETING; otherwise AUDIO gives
     * LIVE_AUDIO and anything else gives LIVE_AUDIO_VIDEO. For example, LIVE_AUDIENCE with AUDIO
     * gives LIVE_AUDIO with AUDIENCE. A null setup throws NullPointerException.
     */
    public static RCRTCRoomConfig toRoomConfig(RCRTCIWRoomSetup setup) {
        RCRTCRoomType roomType;
        if (setup.getRole() == RCRTCIWRole.MEETING_MEMBER) {
            roomType = RCRTCRoomType.MEETING;
        } else if (setup.getMediaType() == RCRTCIWMediaType.AUDIO) {
            roomType = RCRTCRoomType.LIVE_AUDIO;
        } else {
            roomType = RCRTCRoomType.LIVE_AUDIO_VIDEO;
        }
        // Only LIVE_AUDIENCE maps to AUDIENCE, so a meeting member is also given BROADCASTER.
        RCRTCLiveRole liveRole = setup.getRole() == RCRTCIWRole.LIVE_AUDIENCE
                ? RCRTCLiveRole.AUDIENCE : RCRTCLiveRole.BROADCASTER;
        return RCRTCRoomConfig.Builder.create()
                .setRoomType(roomType)
                .setLiveRole(liveRole)
                .build();
    }

    public static RCRTCMixConfig.MixLayoutMode toMixLayoutMode(RCRTCIWLiveMixLayoutMode mode) {
        // Switching on a null mode throws NullPointerException; SUSPENSION and any unlisted value
        // fall through to SUSPENSION.
        switch (mode) {
            case CUSTOM:
                return RCRTCMixConfig.MixLayoutMode.CUSTOM;
            case ADAPTIVE:
                return RCRTCMixConfig.MixLayoutMode.ADAPTIVE;
            case SUSPENSION:
            default:
                return RCRTCMixConfig.MixLayoutMode.SUSPENSION;
        }
    }

    public static int toVideoRenderMode(RCRTCIWLiveMixRenderMode mode) {
        // WHOLE gives 2; CROP and null give 1.
        return mode == RCRTCIWLiveMixRenderMode.WHOLE ? 2 : 1;
    }

    /**
     * Only the layout's userId and rectangle are used; its type and tag are ignored, and the
     * stream must be resolved by the caller.
     */
    public static RCRTCMixConfig.CustomLayoutList.CustomLayout toCustomLayout(
            RCRTCIWCustomLayout layout, RCRTCStream stream) {
        if (layout == null || stream == null) {
            return null;
        }
        return new RCRTCMixConfig.CustomLayoutList.CustomLayout(layout.getUserId(), stream,
                layout.getX(), layout.getY(), layout.getWidth(), layout.getHeight());
    }

    public static RCRTCIWAudioFrame toAudioFrame(RCRTCAudioFrame frame) {
        // Wraps the array that getBytes returns; a null frame gives null.
        return frame == null ? null : new RCRTCIWAudioFrame(frame.getBytes());
    }

    public static RCRTCIWVideoFrame toVideoFrame(RCRTCRemoteVideoFrame frame) {
        // Holds the same engine frame object, so no pixel data is copied.
        return frame == null ? null : new RCRTCIWVideoFrame(frame);
    }
}

/*
 * Immutable summary of one stream: its kind, media type and tag. The room events listener reports
 * NORMAL ones by media and others by tag.
 */
package cn.rongcloud.rtc.wrapper.core.wrapper;

import cn.rongcloud.rtc.wrapper.constants.RCRTCIWMediaType;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWStreamType;

public class RTCStreamWrapper {

    private final RCRTCIWStreamType type;
    private final RCRTCIWMediaType media;
    /**
     * Used in place of the media type for non-NORMAL streams.
     */
    private final String tag;

    public RTCStreamWrapper(RCRTCIWStreamType type, RCRTCIWMediaType media, String tag) {
        this.type = type;
        this.media = media;
        this.tag = tag;
    }

    public RCRTCIWStreamType getType() {
        return type;
    }

    public RCRTCIWMediaType getMedia() {
        return media;
    }

    public String getTag() {
        return tag;
    }
}

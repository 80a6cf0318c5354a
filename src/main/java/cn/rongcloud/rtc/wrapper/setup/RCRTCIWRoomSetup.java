/*
 * Immutable join settings: a role and a media type. toRoomConfig turns them into the engine's room
 * type and live role.
 */
package cn.rongcloud.rtc.wrapper.setup;

import cn.rongcloud.rtc.wrapper.constants.RCRTCIWMediaType;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWRole;

public class RCRTCIWRoomSetup {

    /**
     * Decides first: MEETING_MEMBER forces a meeting room whatever the media type.
     */
    private final RCRTCIWRole role;
    private final RCRTCIWMediaType mediaType;

    public RCRTCIWRoomSetup(RCRTCIWRole role, RCRTCIWMediaType mediaType) {
        this.role = role;
        this.mediaType = mediaType;
    }

    public RCRTCIWRole getRole() {
        return role;
    }

    public RCRTCIWMediaType getMediaType() {
        return mediaType;
    }

    @Override
    public String toString() {
        return "RCRTCIWRoomSetup{role=" + role + ", mediaType=" + mediaType + '}';
    }
}

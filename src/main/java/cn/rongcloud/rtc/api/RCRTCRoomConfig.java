/*
 * The config is immutable once built: the builder copies its two fields into it, and each setter
 * returns the builder so calls can be chained.
 */
package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCRoomType;

/**
 * How to join a room: the room type (meeting by default) and, in a live room, the role
 * (broadcaster by default).
 */
public class RCRTCRoomConfig {
    private final RCRTCRoomType roomType;
    private final RCRTCLiveRole liveRole;

    private RCRTCRoomConfig(Builder builder) {
        this.roomType = builder.roomType;
        this.liveRole = builder.liveRole;
    }

    public RCRTCRoomType getRoomType() {
        return roomType;
    }

    public RCRTCLiveRole getLiveRole() {
        return liveRole;
    }

    public static class Builder {
        private RCRTCRoomType roomType = RCRTCRoomType.MEETING;
        private RCRTCLiveRole liveRole = RCRTCLiveRole.BROADCASTER;

        private Builder() {
        }

        public static Builder create() {
            return new Builder();
        }

        public Builder setRoomType(RCRTCRoomType roomType) {
            // A null argument is ignored rather than stored, so the getters never return null, and
            // setRoomType(null) keeps MEETING.
            if (roomType != null) {
                this.roomType = roomType;
            }
            return this;
        }

        public Builder setLiveRole(RCRTCLiveRole liveRole) {
            if (liveRole != null) {
                this.liveRole = liveRole;
            }
            return this;
        }

        public RCRTCRoomConfig build() {
            // Each call creates a new config, so later builder changes do not reach configs
            // already built.
            return new RCRTCRoomConfig(this);
        }
    }
}

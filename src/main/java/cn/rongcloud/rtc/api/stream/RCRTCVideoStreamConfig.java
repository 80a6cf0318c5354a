/*
 * Describes an outgoing video encoding as rate bounds, frame rate and resolution. Builder.create
 * returns RCVideoConfigImpl.Builder, so callers only see the abstract setters, which return the
 * builder for chaining, and build.
 */
package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.center.config.RCVideoConfigImpl;

public interface RCRTCVideoStreamConfig {

    int getMaxRate();

    int getMinRate();

    RCRTCParamsType.RCRTCVideoFps getVideoFps();

    RCRTCParamsType.RCRTCVideoResolution getVideoResolution();

    abstract class Builder {

        public static Builder create() {
            return new RCVideoConfigImpl.Builder();
        }

        public abstract RCRTCVideoStreamConfig build();

        public abstract Builder setMaxRate(int maxRate);

        public abstract Builder setMinRate(int minRate);

        public abstract Builder setVideoFps(RCRTCParamsType.RCRTCVideoFps videoFps);

        public abstract Builder setVideoResolution(RCRTCParamsType.RCRTCVideoResolution videoResolution);
    }
}

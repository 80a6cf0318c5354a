/*
 * Read access to a stream's ids, owner, URI, media kind, origin type and resource state, plus mute
 * and isMute for its mute flag.
 */
package cn.rongcloud.rtc.base;

public interface RCRTCStream {

    enum RCRTCType {
        DEFAULT,
        CUSTOM
    }

    String getStreamId();

    String getTag();

    String getUserId();

    String getUri();

    RCRTCMediaType getMediaType();

    RCRTCType getType();

    RCRTCResourceState getResourceState();

    void mute(boolean isMute);

    boolean isMute();
}

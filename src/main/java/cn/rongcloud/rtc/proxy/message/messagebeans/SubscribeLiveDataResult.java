/*
 * Immutable holder for a live subscribe answer: the answer SDP, the MCU publish list and the room
 * id, each returned exactly as it was given.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

import cn.rongcloud.rtc.core.SessionDescription;

import java.util.List;

/** The media server's /broadcast/subscribe answer. */
public class SubscribeLiveDataResult {
    private final SessionDescription sdp;
    private final List<MediaResourceInfo> mcuPublishList;
    private final String roomId;

    public SubscribeLiveDataResult(SessionDescription sdp, List<MediaResourceInfo> mcuPublishList, String roomId) {
        this.sdp = sdp;
        this.mcuPublishList = mcuPublishList;
        this.roomId = roomId;
    }

    public SessionDescription getSdp() {
        return sdp;
    }

    /**
     * Returns the MCU list passed to the constructor. The list is not copied, so changes made
     * through either reference are shared.
     */
    public List<MediaResourceInfo> getMccPublishList() {
        return mcuPublishList;
    }

    public String getRoomId() {
        return roomId;
    }
}

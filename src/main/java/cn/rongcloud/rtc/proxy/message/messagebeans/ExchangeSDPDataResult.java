/*
 * Immutable holder for one exchange answer: the answer SDP, the publish and MCU publish lists, and
 * the live info object. The three live getters derive their values from that object on every call
 * instead of caching them.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.utils.RCConsts;

import java.util.List;

import org.json.JSONObject;

/**
 * The media server's /exchange answer. Live info is its "urls" object; push mode, broadcast and
 * pull url are read from it (-1, -1 and null when absent).
 */
public class ExchangeSDPDataResult {
    private final SessionDescription sdp;
    private final List<MediaResourceInfo> publishList;
    private final JSONObject liveInfo;
    private final List<MediaResourceInfo> mcuPublishList;

    public ExchangeSDPDataResult(
            SessionDescription sdp,
            List<MediaResourceInfo> publishList,
            JSONObject liveInfo,
            List<MediaResourceInfo> mcuPublishList) {
        this.sdp = sdp;
        this.publishList = publishList;
        this.liveInfo = liveInfo;
        this.mcuPublishList = mcuPublishList;
    }

    public SessionDescription getSdp() {
        return sdp;
    }

    public List<MediaResourceInfo> getPublishList() {
        return publishList;
    }

    public List<MediaResourceInfo> getMcuPublishList() {
        return mcuPublishList;
    }

    public JSONObject getLiveInfo() {
        return liveInfo;
    }

    public int getPushMode() {
        // Each live getter checks for null liveInfo, so a result without live info is valid and
        // reports -1.
        return liveInfo == null ? -1 : liveInfo.optInt(RCConsts.JSON_KEY_PUSH_MODE, -1);
    }

    public int getBroadcast() {
        return liveInfo == null ? -1 : liveInfo.optInt(RCConsts.JSON_KEY_BROADCAST, -1);
    }

    public String getPullUrl() {
        // has is checked first so that a missing key gives null rather than optString's fallback
        // value.
        return liveInfo == null || !liveInfo.has(RCConsts.JSON_KEY_PULL_URL)
                ? null : liveInfo.optString(RCConsts.JSON_KEY_PULL_URL);
    }
}

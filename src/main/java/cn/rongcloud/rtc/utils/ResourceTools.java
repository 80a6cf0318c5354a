/*
 * Builds the JSON contents of resource messages and compares local and server publish lists.
 * getUnpubJSON pairs each local stream with the server entry of the same media type and tag,
 * collects those whose uri differs, and packs them through getURIS into a RepublishInfo.
 * getSteamType classifies a stream by its tag alone.
 */
package cn.rongcloud.rtc.utils;

import android.text.TextUtils;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.webrtc.IStreamResource;
import io.rong.imlib.model.RTCStatusDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceTools {

    private static final String TAG = "ResourceTools";
    private static final String DEFAULT_TAG = "RongCloudRTC";

    public static final Map<String, String> liveStreams = new ConcurrentHashMap<>();

    private ResourceTools() {
    }

    /**
     * Result of getUnpubJSON. Entry i of repubList is the server entry matched to entry i of
     * needUnpublist, and unpub_JSON is the message content for needUnpublist.
     */
    public static class RepublishInfo {
        private final String unpub_JSON;
        private final List<MediaResourceInfo> repubList;
        private final List<MediaResourceInfo> needUnpublist;

        RepublishInfo(String unpubJSON, List<MediaResourceInfo> repubList, List<MediaResourceInfo> needUnpublist) {
            this.unpub_JSON = unpubJSON;
            this.repubList = repubList;
            this.needUnpublist = needUnpublist;
        }

        public String getUnpub_JSON() {
            return unpub_JSON;
        }

        public List<MediaResourceInfo> getRepubList() {
            return repubList;
        }

        public List<MediaResourceInfo> getNeedUnpublist() {
            return needUnpublist;
        }
    }

    public static RTCStatusDate getStatusDate(String key, String value) {
        return new RTCStatusDate(key, value);
    }

    /**
     * Message content for resource messages: {"uris":[resource, ...],"ignore":!notify}, plus
     * "extra" when one is given. The receivers act only on messages that are not ignored.
     */
    public static String getURIS(List<MediaResourceInfo> resources, boolean notify, String extra) {
        JSONObject content = new JSONObject();
        JSONArray uris = new JSONArray();
        try {
            // A null list gives an empty uris array; each entry adds its own getJsonObject output.
            // notify is stored inverted, as "ignore".
            if (resources != null) {
                for (MediaResourceInfo info : resources) {
                    uris.put(info.getJsonObject());
                }
            }
            content.put("uris", uris);
            content.put("ignore", !notify);
            if (!TextUtils.isEmpty(extra)) {
                content.put("extra", extra);
            }
        } catch (JSONException e) {
            // On a JSON failure, the keys set so far are still returned.
            FinLog.e(TAG, "getURIS: " + e);
        }
        return content.toString();
    }

    /**
     * The "cdn_uris" value: a one-element array holding the pull-url object with enableInnerCDN
     * added; "" when the pull url is not a JSON object.
     */
    public static String getCdnUris(String pullUrl, boolean enableInnerCDN) {
        if (TextUtils.isEmpty(pullUrl)) {
            return "";
        }
        try {
            // Example: {"url":"u"} with true gives a one-element array whose object holds url and
            // enableInnerCDN:true.
            JSONObject object = new JSONObject(pullUrl);
            object.put("enableInnerCDN", enableInnerCDN);
            return new JSONArray().put(object).toString();
        } catch (JSONException e) {
            FinLog.e(TAG, "getCdnUris: " + e);
            return "";
        }
    }

    public static RCRTCStream.RCRTCType getSteamType(String streamId, String tag) {
        // A tag that is empty, exactly DEFAULT_TAG, or DEFAULT_TAG followed by '_' counts as
        // default; any other tag is custom.
        if (TextUtils.isEmpty(tag) || DEFAULT_TAG.equals(tag) || tag.startsWith(DEFAULT_TAG + "_")) {
            return RCRTCStream.RCRTCType.DEFAULT;
        }
        return RCRTCStream.RCRTCType.CUSTOM;
    }

    /**
     * Finds local streams already published under another uri than the server now reports
     * (same media type and tag): their old entries must be unpublished and the server entries
     * republished. Returns null when there are none.
     */
    public static RepublishInfo getUnpubJSON(List<MediaResourceInfo> serverPublish,
            List<? extends IStreamResource> localPublish) {
        if (serverPublish == null || localPublish == null) {
            return null;
        }
        List<MediaResourceInfo> repubList = new ArrayList<>();
        List<MediaResourceInfo> needUnpublist = new ArrayList<>();
        for (IStreamResource local : localPublish) {
            // Local streams without a uri have nothing published to replace and are skipped.
            if (local == null || TextUtils.isEmpty(local.getUri())) {
                continue;
            }
            for (MediaResourceInfo server : serverPublish) {
                // Only the first server entry with matching type and tag is compared. The break
                // stops the search whether or not the uris differ, so a match with an equal uri
                // leaves the stream alone.
                if (server.getType() == local.getMediaType() && TextUtils.equals(server.getTag(), local.getTag())) {
                    if (!TextUtils.equals(server.getUri(), local.getUri())) {
                        needUnpublist.add(new MediaResourceInfo(local));
                        repubList.add(server);
                    }
                    break;
                }
            }
        }
        if (needUnpublist.isEmpty()) {
            return null;
        }
        // notify is true, so the content carries ignore:false, and the empty extra is left out.
        return new RepublishInfo(getURIS(needUnpublist, true, ""), repubList, needUnpublist);
    }
}

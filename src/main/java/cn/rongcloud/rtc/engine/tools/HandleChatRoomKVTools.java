/*
 * Applies chat-room key/value updates and removals to the current RTC room's model of remote
 * anchors, their published streams, a virtual live user that carries the mixed streams, and a CDN
 * stream, and fires events on the room's listener as streams appear, change or go away.
 * handleChatRoomKVUpdate is the entry point, and it works in a fixed order: the anchor list, then
 * the session id, then each per-user RC_RES_ entry, then the mixed streams taken from one chosen
 * resource value, and finally the RC_CDN entry. The parsed per-user resource JSON is kept in
 * cacheRes so each update can tell whether any anchor still publishes. Each helper reports whether
 * a currently subscribed stream changed or vanished, and these flags are OR-ed so that
 * AudienceState resubscribes at most once per update.
 */
package cn.rongcloud.rtc.engine.tools;

import android.text.TextUtils;
import android.util.Pair;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCCDNInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCRTCAudioInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCRTCCDNInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.engine.AudienceState;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.ResourceTools;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is bound to one room and one listener; the static helpers take the room and
 * listener as parameters, so they can also be called without an instance.
 */
public class HandleChatRoomKVTools {

    public static final String TAG = "HandleChatRoomKVTools";

    /**
     * Keyed by the user id taken from the RC_RES_ key and holding that user's last parsed resource
     * JSON; it is only read to test whether any cached value still has a non-empty "uris" array,
     * and an entry is dropped when its anchor leaves the anchor list.
     */
    private Map<String, JSONObject> cacheRes;

    private RCRoomImpl room;

    private IRCRTCRoomEventsListener eventsListener;

    private AudienceState audienceState;

    /**
     * The listener is read from the room once, here, so this instance keeps using that same
     * listener object afterwards.
     */
    public HandleChatRoomKVTools(RCRoomImpl room, AudienceState audienceState) {
        this.room = room;
        this.audienceState = audienceState;
        this.eventsListener = room.getEventsListener();
        cacheRes = new HashMap<>();
    }

    /**
     * After this, both public entry points log and return early because the room is null;
     * audienceState is kept.
     */
    public void release() {
        room = null;
        eventsListener = null;
    }

    /**
     * Mutates the caller's map by removing the RC_ANCHOR_LIST, RC_RTC_SESSIONID and RC_CDN keys.
     * The anchor list is handled first so that anchors new in this update are already in the room
     * when their RC_RES_ entries look them up; otherwise those entries would be skipped by the
     * null check in the loop.
     */
    public void handleChatRoomKVUpdate(String roomId, Map<String, String> map) {
        // An empty map returns before the room check, so nothing is logged for it.
        if (map.isEmpty()) {
            return;
        }
        if (room == null || !TextUtils.equals(roomId, room.getRoomId())) {
            FinLog.e(TAG, "ChatRoomKVUpdate: RTCRoom is null || roomId not equals current RTCRoomId");
            return;
        }
        boolean bResubscribe = false;
        // The key is taken out of the caller's map once it has been handled.
        if (map.containsKey("RC_ANCHOR_LIST")) {
            bResubscribe = onHandleAnchorListChange(map.get("RC_ANCHOR_LIST"));
            map.remove("RC_ANCHOR_LIST");
        }
        if (map.containsKey("RC_RTC_SESSIONID")) {
            room.setSessionId(map.get("RC_RTC_SESSIONID"));
            map.remove("RC_RTC_SESSIONID");
        }
        boolean empty = true; // 判断没有一个合流是否有流的标识
        String lastUri = null;
        for (Map.Entry<String, String> item : map.entrySet()) {
            // The prefix "RC_RES_" is seven characters long, so a key such as "RC_RES_alice"
            // yields the user id "alice".
            if (item.getKey().startsWith("RC_RES_")) {
                FinLog.i(TAG, "KV :: remote publish" + item.getValue());
                String userId = item.getKey().substring(7);
                RCRTCRemoteUser remoteUser = room.getRemoteUser(userId);
                // A resource value for a user the room does not know is neither applied nor
                // cached.
                if (remoteUser == null) {
                    continue;
                }
                // The call comes before "|| bResubscribe" so it still runs when a resubscription
                // is already pending; with the operands swapped, short-circuiting would skip
                // updating this user.
                bResubscribe = onHandleAnchorResourceChange((RCRemoteUserImpl) remoteUser, item.getValue()) || bResubscribe;
                // lastUri holds the first non-empty RC_RES_ value seen until a value with
                // "mcu_uris" replaces it. Only that value is searched for "mcu_uris" in
                // updateLiveStreams; among several such values HashMap order decides.
                if (TextUtils.isEmpty(lastUri)) {
                    lastUri = item.getValue();
                }
                // If the value is not valid JSON, the user's previous cache entry stays in place.
                // lastUri may already hold that value, in which case the JSONException thrown by
                // updateLiveStreams is caught below.
                try {
                    JSONObject jsonObject = new JSONObject(item.getValue());
                    cacheRes.put(userId, jsonObject);
                    if (jsonObject.has("mcu_uris")) {
                        lastUri = item.getValue();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!TextUtils.isEmpty(lastUri)) {
            try {
                // Only the boolean half of the pair is used here; the virtual live user is already
                // updated on the room inside the call.
                Pair<RCRTCRemoteUser, Boolean> pair = updateLiveStreams(room, lastUri, room.getRoomId(), room.getRoomType(), eventsListener);
                bResubscribe = bResubscribe || pair.second;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Decides whether any anchor still publishes. For example, cached values {"uris":[]} and
        // one with no "uris" key both leave empty true, because optString renders an empty JSON
        // array as "[]" and a missing key as "". One value with a non-empty array sets it to
        // false.
        if (cacheRes.isEmpty()) {
            empty = true;
        } else {
            empty = true;
            for (JSONObject obj : cacheRes.values()) {
                String uris = obj.optString("uris");
                if (!TextUtils.isEmpty(uris) && !TextUtils.equals("[]", uris)) {
                    empty = false;
                    break;
                }
                empty = true;
            }
        }
        // When no cached anchor publishes anything, the virtual live user is dropped and its mixed
        // streams are reported as unpublished, which also forces a resubscription.
        if (empty) {
            RCRTCRemoteUser virtualLiveUser = room.getVirtualLiveUser();
            if (virtualLiveUser != null && !RongRTCUtils.isEmpty(virtualLiveUser.getStreams())) {
                room.setVirtualLiveUser(null);
                if (eventsListener != null) {
                    eventsListener.onUnpublishLiveStreams(virtualLiveUser.getStreams());
                }
                bResubscribe = true;
            }
        }

        // A single resubscription covers every change collected above.
        if (bResubscribe) {
            audienceState.resubscribeStreams();
        }

        // The CDN entry is handled last and uses the virtual live user as it stands after the
        // steps above; if that user was cleared just before, cdnLiveUser is null.
        if (map.containsKey("RC_CDN")) {
            RCRTCRemoteUser cdnLiveUser = room.getVirtualLiveUser();

            String cdnUris = map.remove("RC_CDN");
            updateCDNStream(room, cdnLiveUser, cdnUris, room.getRoomId(), room.getRoomType(), eventsListener);
        }

    }

    /**
     * An empty value means the user now publishes nothing: any current streams are reported as
     * unpublished and cleared, and false is returned. Otherwise the work goes to
     * updateRemoteUserRes, and a parse error is logged and treated as no change.
     */
    private boolean onHandleAnchorResourceChange(RCRemoteUserImpl remoteUser, String value) {
        FinLog.d(TAG, "onHandleAnchorResourceChange: userId=" + remoteUser.getUserId() + " , value=" + value);
        if (TextUtils.isEmpty(value)) {
            if (!RongRTCUtils.isEmpty(remoteUser.getStreams())) {
                if (eventsListener != null) {
                    eventsListener.onRemoteUserUnpublishResource(remoteUser, remoteUser.getStreams());
                }
                remoteUser.clearStream();
            }
            return false;
        }
        try {
            return updateRemoteUserRes(remoteUser, value, eventsListener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Treats the value as a JSON array of user ids. Known users are reused, and unknown users are
     * created through addRemoteUser, which fires onUserJoined. Room users missing from the list
     * are removed, get onUserLeft and lose their cache entry. For example, a room with A and B
     * that receives ["B","C"] gains C and loses A. Returns true if a removed user, or the dropped
     * virtual live user, had a subscribed stream.
     */
    private boolean onHandleAnchorListChange(String value) {
        FinLog.d(TAG, "onHandleAnchorListChange: " + value);
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        try {
            JSONArray array = new JSONArray(value);
            List<RCRTCRemoteUser> anchor = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                RCRTCRemoteUser user = room.getRemoteUser(array.getString(i));
                if (user == null) {
                    user = addRemoteUser(array.optString(i));
                }
                anchor.add(user);

            }
            boolean bSubscribeChange = false;
            List<RCRTCRemoteUser> remoteUsers = room.getRemoteUsers();
            remoteUsers.removeAll(anchor);
            // 两者相减即为被移除的主播
            for (RCRTCRemoteUser user : remoteUsers) {
                // Once one subscribed stream is found, later users are no longer checked but are
                // still removed.
                if (!bSubscribeChange) {
                    bSubscribeChange = hasSubscribedStream(user.getStreams());
                }
                room.removeRemoteUser(user.getUserId());
                eventsListener.onUserLeft(user);
                String removedUserId = user.getUserId();
                cacheRes.remove(removedUserId);
            }
            // With no anchors left, the virtual live user that holds the mixed streams is dropped
            // as well, and its streams are reported as unpublished.
            if (room.getRemoteUsers().isEmpty()) {
                RCRTCRemoteUser virtualLiveUser = room.getVirtualLiveUser();
                if (virtualLiveUser != null) {
                    room.setVirtualLiveUser(null);
                    List<RCRTCInputStream> streams = virtualLiveUser.getStreams();
                    if (!bSubscribeChange) {
                        bSubscribeChange = hasSubscribedStream(streams);
                    }
                    if (!streams.isEmpty()) {
                        eventsListener.onUnpublishLiveStreams(streams);
                    }
                }
            }
            return bSubscribeChange;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Every element must be an RCInputStreamImpl, because of the cast. The loop stops at the first
     * SUBSCRIBED stream, and an empty list gives false.
     */
    private static boolean hasSubscribedStream(List<RCRTCInputStream> streams) {
        boolean bSubscribed = false;
        for (RCRTCInputStream stream : streams) {
            RCInputStreamImpl input = (RCInputStreamImpl) stream;
            if (input.getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED) {
                bSubscribed = true;
                break;
            }
        }
        return bSubscribed;
    }

    /**
     * An empty id is logged and yields null without touching the room; otherwise the user is added
     * to the room before onUserJoined is fired.
     */
    private RCRTCRemoteUser addRemoteUser(String userId) {
        if (TextUtils.isEmpty(userId)) {
            FinLog.e(TAG, "addRemoteUser: userId is Null");
            return null;
        }
        RCRemoteUserImpl user = new RCRemoteUserImpl(userId, "");
        room.addRemoteUser(user);
        eventsListener.onUserJoined(user);
        return user;
    }

    /**
     * Only RC_RES_ keys matter here, and their values are ignored. Each matching user's streams
     * are reported as unpublished when any exist and are then cleared, while the user itself stays
     * in the room.
     */
    public void ChatRoomKVRemove(String roomId, Map<String, String> map) {
        if (room == null || !TextUtils.equals(roomId, room.getRoomId())) {
            FinLog.e(TAG, "ChatRoomKVRemove: RTCRoom is null || roomId not equals RTCRoomId");
            return;
        }
        for (Map.Entry<String, String> item : map.entrySet()) {
            if (item.getKey().startsWith("RC_RES_")) {
                String userId = item.getKey().substring(7);
                RCRTCRemoteUser remoteUser = room.getRemoteUser(userId);
                if (remoteUser != null) {
                    List<RCRTCInputStream> streams = remoteUser.getStreams();
                    if (!streams.isEmpty()) {
                        eventsListener.onRemoteUserUnpublishResource(remoteUser, streams);
                    }

                    ((RCRemoteUserImpl) remoteUser).clearStream();
                }
            }
        }
    }

    /**
     * Derives the virtual user's id by cutting the stream id at its last underscore, so
     * "abc_video" becomes "abc". The condition i > 0 leaves an id with no underscore, or with only
     * a leading one such as "_x", unchanged, and an empty stream id is passed through as is.
     */
    public static RCRTCRemoteUser createUserByMediaInfo(MediaResourceInfo mediaResourceInfo) {
        String streamId = mediaResourceInfo.getStreamId();
        if (!TextUtils.isEmpty(streamId)) {
            // 找最后一个 _
            int i = streamId.lastIndexOf('_');
            if (i > 0 && i < streamId.length()) {
                streamId = streamId.substring(0, i);
            }
        }
        return new RCRemoteUserImpl(streamId, "");
    }

    /**
     * Reads the JSON array in "uris" and matches each entry to an existing stream by tag and media
     * type. Unmatched entries become new audio or video streams, reported together in one
     * onRemoteUserPublishResource. For matched entries the URI and resource state are refreshed.
     * Streams the user holds that are no longer listed are removed and reported. Returns true when
     * a subscribed stream changed its URI or was removed; malformed JSON throws JSONException.
     */
    public static boolean updateRemoteUserRes(RCRemoteUserImpl remoteUser, String value, IRCRTCRoomEventsListener eventsListener) throws JSONException {

        if (TextUtils.isEmpty(value)) {
            return false;
        }
        String uris = new JSONObject(value).optString("uris");
        // A missing "uris" key gives "" from optString, and this is handled like an empty value:
        // all of the user's streams are reported as unpublished and cleared.
        if (TextUtils.isEmpty(uris)) {
            FinLog.e(TAG, "updateRemoteUserRes uris is null");
            if (!RongRTCUtils.isEmpty(remoteUser.getStreams())) {
                if (eventsListener != null) {
                    eventsListener.onRemoteUserUnpublishResource(remoteUser, remoteUser.getStreams());
                }
                remoteUser.clearStream();
            }
            return false;
        }
        JSONArray array = new JSONArray(uris);
        List<RCRTCInputStream> anchor = new ArrayList<>();
        List<RCRTCInputStream> added = new ArrayList<>();
        boolean bSubscribeChange = false;
        for (int i = 0; i < array.length(); i++) {
            MediaResourceInfo mediaResourceInfo = new MediaResourceInfo(array.getJSONObject(i), remoteUser.getUserId());
            RCRTCInputStream stream = remoteUser.getStream(mediaResourceInfo.getTag(), mediaResourceInfo.getType());
            if (stream == null) {
                if (mediaResourceInfo.getType() == RCRTCMediaType.AUDIO) {
                    stream = new RCRTCAudioInputStreamImpl(remoteUser.getUserId(), mediaResourceInfo);
                } else {
                    stream = new RCVideoInputStreamImpl(remoteUser.getUserId(), mediaResourceInfo);
                }
                added.add(stream);
                remoteUser.addStream(stream);
            } else {
                // A URI change on a stream that is currently subscribed flags a resubscription;
                // the URI is updated whether or not the stream is subscribed.
                if (!TextUtils.equals(stream.getUri(), mediaResourceInfo.getUri())) {
                    if (!bSubscribeChange) {
                        RCInputStreamImpl scheamImple = (RCInputStreamImpl) stream;
                        bSubscribeChange = scheamImple.getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED;
                    }
                    RCInputStreamImpl impl = (RCInputStreamImpl) stream;
                    impl.setUri(mediaResourceInfo.getUri());
                }
                if (stream.getResourceState() != mediaResourceInfo.getRCRTCResourceState()) {
                    RCInputStreamImpl impl = (RCInputStreamImpl) stream;
                    impl.setResourceState(mediaResourceInfo.getRCRTCResourceState());
                    // Mute events are raised only for streams tagged "RongCloudRTC"; other tags
                    // get their state updated silently.
                    if (TextUtils.equals("RongCloudRTC", stream.getTag()) && eventsListener != null) {
                        // DISABLED is reported as muted, and every other resource state as
                        // unmuted.
                        boolean bMute = mediaResourceInfo.getRCRTCResourceState() == RCRTCResourceState.DISABLED;
                        if (mediaResourceInfo.getType() == RCRTCMediaType.AUDIO) {
                            eventsListener.onRemoteUserMuteAudio(remoteUser, stream, bMute);
                        } else {
                            eventsListener.onRemoteUserMuteVideo(remoteUser, stream, bMute);
                        }
                    }
                }
            }
            anchor.add(stream);
        }

        if (eventsListener != null && !added.isEmpty()) {
            eventsListener.onRemoteUserPublishResource(remoteUser, added);
        }
        //两者相减，即为被移除的
        List<RCRTCInputStream> streams = remoteUser.getStreams();
        streams.removeAll(anchor);
        if (eventsListener != null && !streams.isEmpty()) {
            for (RCRTCStream stream : streams) {
                if (!bSubscribeChange) {
                    RCInputStreamImpl scheamImple = (RCInputStreamImpl) stream;
                    bSubscribeChange = scheamImple.getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED;
                }
                // Removal goes by stream id and media type, matching how streams are added per
                // type.
                remoteUser.removeStream(stream.getStreamId(), stream.getMediaType());
            }
            eventsListener.onRemoteUserUnpublishResource(remoteUser, streams);
        }
        return bSubscribeChange;
    }


    /**
     * Reads the "mcu_uris" array from the chosen resource value and keeps the virtual live user's
     * mixed streams in step with it. The virtual user is created lazily from the first entry's
     * stream id and stored on the room. Every listed stream is recorded in
     * ResourceTools.liveStreams, mapping stream id to tag. If lastUri or "mcu_uris" is empty, the
     * current live user is returned with false and nothing changes.
     */
    public static Pair<RCRTCRemoteUser, Boolean> updateLiveStreams(RCRoomImpl room, String lastUri, String roomId, RCRTCRoomType roomType, IRCRTCRoomEventsListener eventsListener) throws JSONException {
        RCRTCRemoteUser liveUser = room != null ? room.getVirtualLiveUser() : null;
        if (TextUtils.isEmpty(lastUri)) {
            return Pair.create(liveUser, false);
        }
        String uris = new JSONObject(lastUri).optString("mcu_uris");
        if (TextUtils.isEmpty(uris)) {
            return Pair.create(liveUser, false);
        }
        JSONArray array = new JSONArray(uris);
        List<RCRTCInputStream> anchor = new ArrayList<>();
        List<RCRTCInputStream> added = new ArrayList<>();
        boolean bSubscribeChanged = false;
        for (int i = 0; i < array.length(); i++) {
            // Mixed-stream entries get an empty user id here, unlike per-user entries, which get
            // the anchor's id.
            MediaResourceInfo mediaResourceInfo = new MediaResourceInfo(array.getJSONObject(i), "");
            if (liveUser == null) {
                liveUser = createUserByMediaInfo(mediaResourceInfo);
                if (room != null) {
                    room.setVirtualLiveUser(liveUser);
                }
            }
            RCRTCInputStream stream = liveUser.getStream(mediaResourceInfo.getTag(), mediaResourceInfo.getType());
            if (stream == null) {
                if (mediaResourceInfo.getType() == RCRTCMediaType.AUDIO) {
                    stream = new RCRTCAudioInputStreamImpl(liveUser.getUserId(), mediaResourceInfo);
                } else {
                    // Mixed video streams are always given the NORMAL stream type.
                    stream = new RCVideoInputStreamImpl(liveUser.getUserId(), mediaResourceInfo);
                    ((RCVideoInputStreamImpl) stream).setStreamType(RCRTCStreamType.NORMAL);
                }
                added.add(stream);
                ((RCRemoteUserImpl) liveUser).addStream(stream);
            } else if (!TextUtils.equals(stream.getUri(), mediaResourceInfo.getUri())) {
                    if (!bSubscribeChanged) {
                        bSubscribeChanged = ((RCInputStreamImpl) stream).getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED;
                    }
                    FinLog.e(TAG, "updateLiveStreams: oldUri=" + stream.getUri() + " , newUri=" + mediaResourceInfo.getUri());
                    ((RCInputStreamImpl) stream).setUri(mediaResourceInfo.getUri());
            }
            anchor.add(stream);
            ResourceTools.liveStreams.put(stream.getStreamId(), stream.getTag());
        }

        // An empty array ("mcu_uris":[]) withdraws the virtual live user. The flag becomes true
        // whenever one existed, the live-stream map is cleared, and below every stream of that
        // former user is reported as unpublished, because the list to subtract is empty.
        if (RongRTCUtils.isEmpty(anchor) && room != null) {
            liveUser = room.getVirtualLiveUser();
            bSubscribeChanged = liveUser != null;
            room.setVirtualLiveUser(null);
            ResourceTools.liveStreams.clear();
        }

        if (eventsListener != null) {
            if (!added.isEmpty()) {
                eventsListener.onPublishLiveStreams(added);
            }

            // liveUser here is either the current virtual user or, after the empty-array case, the
            // one just removed from the room.
            if (liveUser != null) {
                List<RCRTCInputStream> streams = liveUser.getStreams();
                streams.removeAll(anchor);
                if (!streams.isEmpty()) {
                    eventsListener.onUnpublishLiveStreams(streams);
                }
            }
        }

        return Pair.create(liveUser, bSubscribeChanged);
    }

    /**
     * Parses the RC_CDN JSON object and uses only the first element of its "cdn_uris" array, with
     * url, w, h, fps and pull_safe defaulting to "", 0 and false. The previous CDN server is read
     * before any change, so it can be compared with the new url to decide between publishing,
     * sending engine message 5053, checking orientation, or unpublishing. JSON errors and a
     * missing "cdn_uris" are reported through ReportUtil instead of being thrown.
     */
    public static void updateCDNStream(RCRoomImpl room, RCRTCRemoteUser remoteUser, String uris,
                                String roomId, RCRTCRoomType roomType, IRCRTCRoomEventsListener eventsListener) {
        try {

            JSONObject jsonObject = new JSONObject(uris);

            String cdnUris = jsonObject.optString("cdn_uris");

            FinLog.d(TAG, "cdnUris : " + cdnUris);
            if (!TextUtils.isEmpty(cdnUris)) {

                String localCDNUri = "";
                if (remoteUser != null && ((RCRemoteUserImpl) remoteUser).getCDNInputStream() != null) {
                    localCDNUri = ((RCRTCCDNInputStreamImpl)((RCRemoteUserImpl) remoteUser).getCDNInputStream()).getCDNServer();
                }
                FinLog.d(TAG, "cdnUris->localCDNUri : " + localCDNUri);

                JSONArray jsonArray = new JSONArray(cdnUris);
                // An empty "cdn_uris" array makes getJSONObject(0) throw, which the catch at the
                // end reports.
                JSONObject cdnObject = jsonArray.getJSONObject(0);
                String cdnUri = "";
                if (cdnObject.has("url")) {
                    cdnUri = cdnObject.optString("url");
                }
                int cdn_width = 0;
                if (cdnObject.has("w")) {
                    cdn_width = cdnObject.optInt("w");
                }
                int cdn_height = 0;
                if (cdnObject.has("h")) {
                    cdn_height = cdnObject.optInt("h");
                }
                int cdn_fps = 0;
                if (cdnObject.has("fps")) {
                    cdn_fps = cdnObject.optInt("fps");
                }
                boolean cdn_pull_safe = false;
                if (cdnObject.has("pull_safe")) {
                    cdn_pull_safe = cdnObject.optBoolean("pull_safe");
                }
                // Resolution lookup uses the shorter and the longer side, so w=1280,h=720 and
                // w=720,h=1280 both give min 720 and max 1280.
                int cdn_minSize = cdn_width > cdn_height ? cdn_height : cdn_width;
                int cdn_maxSize = cdn_width > cdn_height ? cdn_width : cdn_height;
                RCRTCParamsType.RCRTCVideoResolution cdn_resolution = RCRTCParamsType.RCRTCVideoResolution.parseVideoResolution(cdn_minSize, cdn_maxSize);
                RCRTCParamsType.RCRTCVideoFps cdn_fps_value = RCRTCParamsType.RCRTCVideoFps.parseVideoFps(cdn_fps);


                boolean bNeedCheckWildAndHigh = false;
                RCRTCCDNInputStream cdnStream = null;
                // The room may be null for static callers, in which case the passed id and type
                // are used.
                String inRoomId = room != null ? room.getRoomId() : roomId;
                RCRTCRoomType inRoomType = room != null ? room.getRoomType() : roomType;

                if (!TextUtils.isEmpty(cdnUri)) {
                    if (remoteUser != null) {
                        if (((RCRemoteUserImpl) remoteUser).getCDNInputStream() != null) {
                            // 有旧 cdn inputStream 直接复用 重置信息
                            cdnStream = ((RCRemoteUserImpl) remoteUser).getCDNInputStream();
                            // A reused stream takes its resolution and fps settings from the
                            // room's CDN stream when the room has one, and its highest size, fps
                            // and resolution are then refreshed from this update.
                            if (room != null && room.getCDNStream() != null) {
                                ((RCRTCCDNInputStreamImpl) cdnStream).setStreamConfig(room.getCDNStream().getVideoResolution(),
                                        room.getCDNStream().getVideoFps());
                            }

                            ((RCRTCCDNInputStreamImpl) cdnStream).setOriginalMaximum(cdn_width, cdn_height);
                            ((RCRTCCDNInputStreamImpl) cdnStream).setHighestFPS(cdn_fps_value);
                            ((RCRTCCDNInputStreamImpl) cdnStream).setHighestResolution(cdn_resolution);

                        } else {
                            cdnStream = new RCRTCCDNInputStreamImpl(
                                    cdnUri,
                                    inRoomType,
                                    inRoomId,
                                    cdn_resolution,
                                    cdn_fps_value,
                                    cdn_pull_safe,
                                    cdn_width,
                                    cdn_height
                            );
                            ((RCRemoteUserImpl) remoteUser).setCDNInputStream(cdnStream);
                        }
                        // localCDNUri holds the server from before this update, so an empty value
                        // means this is the first CDN address and the stream is published.
                        if (TextUtils.isEmpty(localCDNUri)) {
                            // 旧值为空，首次需要发布流
                            FinLog.d(TAG, "cdnUris->need publish");
                            if (eventsListener != null) {
                                eventsListener.onPublishCDNStream(cdnStream);
                            }
                        } else {
                            // A different address sends engine message 5053 with the stream; the
                            // same address leads only to the orientation check below.
                            if (!cdnUri.equals(localCDNUri)) {
                                // 变更cdn地址
                                RTCEngineImpl.getInstance().sendMessage(5053, cdnStream);
                            } else {
                                bNeedCheckWildAndHigh = true;
                            }
                        }

                    } else {
                        FinLog.e(TAG, "cdnUris->liveUser is empty.Unable to add CDN stream");
                        // Without a virtual live user, and only when the room has no remote users
                        // either, engine message 5046 is sent and an unpublish event is raised for
                        // a stream built from the new url.
                        if (room.getRemoteUsers().size() == 0 && remoteUser == null) {
                            // 取消发布CDN
                            RTCEngineImpl.getInstance().sendMessage(5046, new Object[0]);
                            cdnStream = new RCRTCCDNInputStreamImpl(
                                    cdnUri,
                                    inRoomType,
                                    inRoomId,
                                    cdn_resolution,
                                    cdn_fps_value,
                                    cdn_pull_safe,
                                    cdn_width,
                                    cdn_height
                            );
                            if (eventsListener != null) {
                                eventsListener.onUnpublishCDNStream(cdnStream);
                            }
                        }
                    }
                } else {
                    // An empty url after a non-empty previous server removes the user's CDN
                    // stream, sends message 5046 and reports an unpublish for a stream built from
                    // the previous server address.
                    if (!TextUtils.isEmpty(localCDNUri)) {
                        // 旧值下发的地址不为空，本次被清空，取消发布CDN
                        if (remoteUser != null) {
                            FinLog.d(TAG, "cdnUris->removeCDNStream");
                            ((RCRemoteUserImpl) remoteUser).removeCDNStream();
                        }
                        RTCEngineImpl.getInstance().sendMessage(5046, new Object[0]);
                        FinLog.d(TAG, "cdnUris->need Unpublish");
                        if (eventsListener != null) {
                            cdnStream = new RCRTCCDNInputStreamImpl(
                                    localCDNUri,
                                    inRoomType,
                                    inRoomId,
                                    cdn_resolution,
                                    cdn_fps_value,
                                    cdn_pull_safe,
                                    cdn_width,
                                    cdn_height
                            );
                            eventsListener.onUnpublishCDNStream(cdnStream);
                        }
                    }
                }
                // 检查宽高和订阅状态，判断期望宽高的方向是否与实际宽高一致
                boolean isSubscribed = cdnStream != null && ((RCInputStreamImpl) cdnStream).getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED;
                // The check only happens when the server is unchanged and the stream is
                // subscribed.
                if (bNeedCheckWildAndHigh &&  isSubscribed) {
                    int desiredWidth = ((RCRTCCDNInputStreamImpl) cdnStream).getDesiredWidth();
                    int desiredHeight = ((RCRTCCDNInputStreamImpl)cdnStream).getDesiredHeight();
                    // A desired size that is not set yet (zero or negative) ends the method here.
                    if (desiredWidth <= 0 || desiredHeight <= 0) return;
                    ReportUtil.libStatus(ReportUtil.TAG.PLAYER_STATE, "desiredWidth|desiredHeight|highestWidth|highestHeight"
                            , desiredWidth, desiredHeight, cdn_width, cdn_height);
                    // For example, a 1280x720 source (wide) with a desired size of 360x640 (tall)
                    // does not match, so message 5058 is sent with the desired height and width,
                    // in that order, and the desired fps, falling back to the source fps when none
                    // is set.
                    boolean highWide = cdn_width > cdn_height;
                    boolean slideWide = desiredWidth > desiredHeight;
                    // 宽高需要不一致
                    if (highWide != slideWide) {
                        RCRTCParamsType.RCRTCVideoFps fps = ((RCRTCCDNInputStreamImpl)cdnStream).getDesiredFPS();
                        int disFps = fps == null ? cdn_fps : fps.getFps();
                        RTCEngineImpl.getInstance().sendMessage(5058, desiredHeight, desiredWidth, disFps);
                    }
                }
            } else {
                ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "updateCDNStream", "cdn_uris is empty");
            }
        } catch (JSONException e) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "updateCDNStream", "JSONException : " + e);
        }
    }
}

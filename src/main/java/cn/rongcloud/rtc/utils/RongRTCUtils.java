/*
 * Static helpers for the RTC engine: building keys and ids, matching stream lists, orienting a
 * requested video size, and parsing a room's member list and key-values. parseRTCUser and
 * parseRoomKV read JSON attached to users and rooms. getUserProfile is the shared test that marks
 * a member as coming from a linked room. All helpers turn null, empty or malformed input into an
 * empty or false result rather than throwing, except where a comment below says otherwise.
 */
package cn.rongcloud.rtc.utils;

import android.text.TextUtils;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.engine.tools.MultiRoomManager;
import cn.rongcloud.rtc.proxy.message.messagebeans.CDNResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;
import io.rong.imlib.model.RTCUser;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RongRTCUtils {

    private static final String TAG = "RongRTCUtils";
    private static final String KEY_SEPARATOR = "|";
    private static final String ROOM_KEY_SEPARATOR = "_";

    public static boolean customRate = false;
    public static boolean customFPS = false;

    private RongRTCUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Joins the keys with "|"; for example, append("a", "b", "c") gives "a|b|c". A null array
     * gives "". A null element is appended as the text "null", because StringBuilder.append does
     * that with a null String.
     */
    public static String append(String... keys) {
        if (keys == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) {
                builder.append(KEY_SEPARATOR);
            }
            builder.append(keys[i]);
        }
        return builder.toString();
    }

    public static String createInviteSessionId() {
        // Drops the four hyphens of the 36-character UUID text, which leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String createRoomKey(String roomId, String otherRoomId) {
        // The order matters: createRoomKey("A", "B") gives "A_B", which differs from "B_A". A null
        // id becomes the text "null".
        return roomId + ROOM_KEY_SEPARATOR + otherRoomId;
    }

    /**
     * The room id a user came from, read from the "roomId" of its join extra; "" for a user of this room.
     */
    public static String getUserProfile(String extra) {
        // Empty or null input, malformed JSON and a missing "roomId" key all give "", so each of
        // them counts as a member of this room.
        if (TextUtils.isEmpty(extra)) {
            return "";
        }
        try {
            return new JSONObject(extra).optString("roomId", "");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * True when any wanted stream is not among the existing ones (same stream id and media type).
     */
    public static boolean resourceNotExist(List<? extends RCRTCStream> existing, List<? extends RCRTCStream> wanted) {
        // If nothing is wanted, nothing can be missing, so the result is false. A null entry in
        // wanted always counts as missing.
        if (isEmpty(wanted)) {
            return false;
        }
        for (RCRTCStream stream : wanted) {
            if (stream == null || !contains(existing, stream)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(List<? extends RCRTCStream> streams, RCRTCStream wanted) {
        if (streams == null) {
            return false;
        }
        for (RCRTCStream stream : streams) {
            // A stream matches itself by identity first, which also covers streams whose ids are
            // null.
            if (stream == wanted) {
                return true;
            }
            // Otherwise two streams match when they have the same media type and stream id.
            // TextUtils.equals treats two null ids as equal.
            if (stream != null && stream.getMediaType() == wanted.getMediaType()
                    && TextUtils.equals(stream.getStreamId(), wanted.getStreamId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Orients the requested size like the original stream: {width, height}, swapped when the
     * orientations differ. Zero values are kept as they are.
     */
    public static int[] videoResolutionConversion(int width, int height, int maxWidth, int maxHeight) {
        // If any size is 0, the input is returned unchanged, since its orientation cannot be
        // decided.
        if (width == 0 || height == 0 || maxWidth == 0 || maxHeight == 0) {
            return new int[]{width, height};
        }
        boolean landscape = width > height;
        boolean originalLandscape = maxWidth > maxHeight;
        // A square size on either side is never swapped. For example, a 640x360 request against a
        // 480x640 original: the request is landscape and the original is portrait, so the result
        // is {360, 640}.
        if (landscape != originalLandscape && width != height && maxWidth != maxHeight) {
            return new int[]{height, width};
        }
        return new int[]{width, height};
    }

    /**
     * Splits the room members into {Map userId -> remote user, list of their streams, ids of
     * members with nothing published}. The local user and users from linked rooms are left out.
     */
    public static Object[] parseRTCUser(List<RTCUser> users, String selfUserId) {
        // Callers read the returned array by position: index 0 is the user map, 1 is the list of
        // streams, 2 is the list of unpublished user ids.
        Map<String, RCRTCRemoteUser> remoteUsers = new HashMap<>();
        ArrayList<Object> defaultMsgList = new ArrayList<>();
        List<String> unpublishedUsers = new ArrayList<>();
        if (users != null) {
            for (RTCUser user : users) {
                // Skips null entries, entries with no id, and the local user.
                if (user == null || TextUtils.isEmpty(user.getUid()) || TextUtils.equals(user.getUid(), selfUserId)) {
                    continue;
                }
                String uris = null;
                Map<String, String> data = user.getData();
                if (data != null) {
                    uris = data.get("uris");
                    // A non-empty "roomId" in the extra data marks a user from a linked room. Such
                    // a user is dropped completely, even from the unpublished list.
                    if (!TextUtils.isEmpty(getUserProfile(data.get("extra")))) {
                        continue;
                    }
                }
                // A null parse result is still stored in the map under the user's id and is
                // counted as unpublished.
                RCRTCRemoteUser remoteUser = RCRemoteUserImpl.parseRemoteUsers(user.getUid(), uris);
                remoteUsers.put(user.getUid(), remoteUser);
                if (remoteUser == null || isEmpty(remoteUser.getStreams())) {
                    unpublishedUsers.add(user.getUid());
                } else {
                    defaultMsgList.addAll(remoteUser.getStreams());
                }
            }
        }
        FinLog.d(TAG, "parseRTCUser: remoteUsers=" + remoteUsers.keySet() + " , unpublished=" + unpublishedUsers);
        return new Object[]{remoteUsers, defaultMsgList, unpublishedUsers};
    }

    public static void sendUnpublishedCmd(List unpublishedUsers, String roomId) {
        // A null or empty list returns before anything is logged.
        if (isEmpty(unpublishedUsers)) {
            return;
        }
        FinLog.d(TAG, "sendUnpublishedCmd: roomId=" + roomId + " , users=" + unpublishedUsers);
    }

    /**
     * Applies the room key-values of a (re)joined room: the CDN info from "cdn_uris" and the
     * cross-room links that involve this room.
     */
    public static void parseRoomKV(RCRoomImpl room, MultiRoomManager manager, HashMap<String, String> kv) {
        // Nothing is applied for a null room or a null or empty map.
        if (room == null || kv == null || kv.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : kv.entrySet()) {
            // The "cdn_uris" entry always replaces the room's CDN info, even with null when
            // parsing fails, and is never treated as a link.
            if (TextUtils.equals(entry.getKey(), "cdn_uris")) {
                room.setCDNResourceInfo(parseCDNResourceInfo(entry.getValue()));
                continue;
            }
            // Without a manager, link entries are skipped, but the CDN entry is still applied.
            if (manager == null) {
                continue;
            }
            // Every other entry is treated as a cross-room link, built from its key and value. It
            // is kept only when this room is the inviter or the invitee.
            PKInfo info = new PKInfo(entry.getKey(), entry.getValue());
            if (TextUtils.equals(info.getInviteeRoomId(), room.getRoomId())
                    || TextUtils.equals(info.getInviterRoomId(), room.getRoomId())) {
                manager.getRoomAttributesElement().put(info);
            }
        }
    }

    private static CDNResourceInfo parseCDNResourceInfo(String cdnUris) {
        try {
            // Only the first element of the array is read, and it must contain "enableInnerCDN".
            // Otherwise, or when the JSON is invalid, the result is null.
            JSONObject object = new JSONArray(cdnUris).optJSONObject(0);
            if (object != null && object.has("enableInnerCDN")) {
                return new CDNResourceInfo(object);
            }
        } catch (JSONException e) {
            FinLog.w(TAG, "parseCDNResourceInfo: " + e);
        }
        return null;
    }
}

/*
 * Stores PK details for the main room, one PKInfo per key in insertion order, and builds from them
 * the JSON list of rooms to auto-mix. Which side of a PK counts as the other room depends on
 * whether the main room invited: otherRoomId picks the invitee room then, and the inviter room
 * otherwise.
 */
package cn.rongcloud.rtc.engine.tools.multiroom;

import android.text.TextUtils;

import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomAttributesElement {
    private static final String TAG = "RoomAttributesElement";

    private final String mainRoomId;
    private final Map<String, PKInfo> pkInfos = new LinkedHashMap<>();

    public RoomAttributesElement(String mainRoomId) {
        this.mainRoomId = mainRoomId;
    }

    public synchronized void put(PKInfo pkInfo) {
        if (pkInfo == null) {
            return;
        }
        String key = pkInfo.getMultiRoomKey();
        // The multi-room key is used when present; otherwise the other room id becomes the key. A
        // later put with the same key replaces the entry.
        pkInfos.put(TextUtils.isEmpty(key) ? otherRoomId(pkInfo) : key, pkInfo);
    }

    public synchronized PKInfo get(String otherRoomId) {
        // Lookup is by other room id, not by key, scanning in insertion order; the first match is
        // returned.
        for (PKInfo pkInfo : pkInfos.values()) {
            if (TextUtils.equals(otherRoomId(pkInfo), otherRoomId)) {
                return pkInfo;
            }
        }
        return null;
    }

    public synchronized void remove(String key) {
        Iterator<Map.Entry<String, PKInfo>> iterator = pkInfos.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, PKInfo> entry = iterator.next();
            // The argument may match either a map key or an other room id, and every entry
            // matching either is removed.
            if (TextUtils.equals(entry.getKey(), key)
                    || TextUtils.equals(otherRoomId(entry.getValue()), key)) {
                iterator.remove();
            }
        }
    }

    public synchronized String getAutoMixJSONInfo(String excludedRoomId) {
        JSONArray rooms = new JSONArray();
        try {
            for (PKInfo pkInfo : pkInfos.values()) {
                String roomId = otherRoomId(pkInfo);
                // The auto-mix flag is the main room's own side: the inviter flag when the main
                // room invited, the invitee flag otherwise.
                boolean autoMix = TextUtils.equals(pkInfo.getInviterRoomId(), mainRoomId)
                        ? pkInfo.isInviterUserAutoMix() : pkInfo.isInviteeUserAutoMix();
                // A room is skipped when auto-mix is off, its id is empty, or it is the excluded
                // room. Example: other rooms B and C both with auto-mix on, with B excluded, gives
                // one object with roomId C.
                if (!autoMix || TextUtils.isEmpty(roomId) || TextUtils.equals(roomId, excludedRoomId)) {
                    continue;
                }
                JSONObject room = new JSONObject();
                room.put("roomId", roomId);
                rooms.put(room);
            }
        } catch (JSONException e) {
            FinLog.e(TAG, "getAutoMixJSONInfo: " + e.getMessage());
        }
        // When no room qualifies, the array stays empty and no JSON text is returned. A JSON error
        // keeps the rooms added before it.
        return rooms.length() == 0 ? "" : rooms.toString();
    }

    public synchronized void release() {
        pkInfos.clear();
    }

    private String otherRoomId(PKInfo pkInfo) {
        return TextUtils.equals(pkInfo.getInviterRoomId(), mainRoomId)
                ? pkInfo.getInviteeRoomId() : pkInfo.getInviterRoomId();
    }
}

/*
 * Represents one cross-room link both as typed fields and as the JSON text stored as a room data
 * value. The seven-value constructor builds a link with no key. The (key, value) constructor reads
 * back a stored entry and keeps its key for getMultiRoomKey. getJSON and the parsing constructor
 * use the same RCConsts keys, so a stored value round-trips.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RCConsts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One cross-room link, stored as room data under its multi-room key with {@link #getJSON()} as
 * the value. JSON keys (RCConsts): inviterUserId, inviterRoomId, inviterUserAutoMix,
 * inviteeUserId, inviteeRoomId, inviteeUserAutoMix, inviteSessionId.
 */
public class PKInfo {
    private static final String TAG = "PKInfo";

    /**
     * Null for links made with the seven-value constructor.
     */
    private String multiRoomKey;
    private String inviterUserId;
    private String inviterRoomId;
    private boolean inviterUserAutoMix;
    private String inviteeUserId;
    private String inviteeRoomId;
    private boolean inviteeUserAutoMix;
    private String inviteSessionId;

    public PKInfo(
            String inviterUserId,
            String inviterRoomId,
            boolean inviterUserAutoMix,
            String inviteeUserId,
            String inviteeRoomId,
            boolean inviteeUserAutoMix,
            String inviteSessionId) {
        this.inviterUserId = inviterUserId;
        this.inviterRoomId = inviterRoomId;
        this.inviterUserAutoMix = inviterUserAutoMix;
        this.inviteeUserId = inviteeUserId;
        this.inviteeRoomId = inviteeRoomId;
        this.inviteeUserAutoMix = inviteeUserAutoMix;
        this.inviteSessionId = inviteSessionId;
    }

    /** Any room data entry may be passed: a value that is not PK JSON leaves the ids empty. */
    public PKInfo(String multiRoomKey, String valueJson) {
        this.multiRoomKey = multiRoomKey;
        try {
            JSONObject json = new JSONObject(valueJson);
            // When the value parses but lacks these keys, optString yields empty strings and
            // optBoolean yields false. Such an entry therefore looks like a PK entry with empty
            // ids rather than one with null ids.
            inviterUserId = json.optString(RCConsts.INVITER_USERID);
            inviterRoomId = json.optString(RCConsts.INVITER_ROOMID);
            inviterUserAutoMix = json.optBoolean(RCConsts.INVITER_USER_AUTOMIX);
            inviteeUserId = json.optString(RCConsts.INVITEE_USERID);
            inviteeRoomId = json.optString(RCConsts.INVITEE_ROOMID);
            inviteeUserAutoMix = json.optBoolean(RCConsts.INVITEE_USER_AUTOMIX);
            inviteSessionId = json.optString(RCConsts.INVITE_SESSIONID);
        } catch (JSONException | NullPointerException e) {
            FinLog.w(TAG, "not PK info, key : " + multiRoomKey);
        }
    }

    public String getJSON() {
        JSONObject json = new JSONObject();
        try {
            // putOpt leaves out null fields, while the two auto-mix flags are always written.
            json.putOpt(RCConsts.INVITER_USERID, inviterUserId);
            json.putOpt(RCConsts.INVITER_ROOMID, inviterRoomId);
            json.put(RCConsts.INVITER_USER_AUTOMIX, inviterUserAutoMix);
            json.putOpt(RCConsts.INVITEE_USERID, inviteeUserId);
            json.putOpt(RCConsts.INVITEE_ROOMID, inviteeRoomId);
            json.put(RCConsts.INVITEE_USER_AUTOMIX, inviteeUserAutoMix);
            json.putOpt(RCConsts.INVITE_SESSIONID, inviteSessionId);
        } catch (JSONException e) {
            FinLog.e(TAG, "getJSON " + e.getMessage());
        }
        return json.toString();
    }

    public String getMultiRoomKey() {
        return multiRoomKey;
    }

    public String getInviterUserId() {
        return inviterUserId;
    }

    public String getInviterRoomId() {
        return inviterRoomId;
    }

    public boolean isInviterUserAutoMix() {
        return inviterUserAutoMix;
    }

    public boolean isInviteeUserAutoMix() {
        return inviteeUserAutoMix;
    }

    public String getInviteeUserId() {
        return inviteeUserId;
    }

    public String getInviteeRoomId() {
        return inviteeRoomId;
    }

    public String getInviteSessionId() {
        return inviteSessionId;
    }

    @Override
    public String toString() {
        // Joins the key with getJSON's text, so a link with no key prints key=null.
        return "PKInfo{key=" + multiRoomKey + ", " + getJSON() + "}";
    }
}

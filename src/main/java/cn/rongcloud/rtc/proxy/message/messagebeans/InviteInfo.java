/*
 * Immutable cross-room invitation, built either from explicit values or from a received JSON
 * object and turned back into JSON text by toString(extra) for sending. The JSON constructor and
 * toString(extra) use the same RCConsts keys, so a round trip keeps every field. Missing keys read
 * as the opt defaults: empty strings, a timeout of 0 and auto-mix false.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

import android.text.TextUtils;

import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RCConsts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cross-room invitation as the inviter sends it. JSON keys (RCConsts): inviterRoomId,
 * inviterUserId, inviteeRoomId, inviteeUserId, inviteSessionId, inviteeTimeoutTime,
 * inviterUserAutoMix and, when given, extra.
 */
public class InviteInfo {
    private static final String TAG = "InviteInfo";

    private final String inviteeRoomId;
    private final String inviteeUserId;
    private final int timeout;
    private final String inviteSessionId;
    private final String inviterRoomId;
    private final String inviterUserId;
    private final boolean inviterUserAutoMix;

    public InviteInfo(
            String inviteeRoomId,
            String inviteeUserId,
            int timeout,
            String inviteSessionId,
            String inviterRoomId,
            String inviterUserId,
            boolean inviterUserAutoMix) {
        this.inviteeRoomId = inviteeRoomId;
        this.inviteeUserId = inviteeUserId;
        this.timeout = timeout;
        this.inviteSessionId = inviteSessionId;
        this.inviterRoomId = inviterRoomId;
        this.inviterUserId = inviterUserId;
        this.inviterUserAutoMix = inviterUserAutoMix;
    }

    /**
     * The argument must not be null, because it is dereferenced before any field is set.
     */
    public InviteInfo(JSONObject json) {
        this(json.optString(RCConsts.INVITEE_ROOMID),
                json.optString(RCConsts.INVITEE_USERID),
                json.optInt(RCConsts.INVITEE_TIMEOUTTIME),
                json.optString(RCConsts.INVITE_SESSIONID),
                json.optString(RCConsts.INVITER_ROOMID),
                json.optString(RCConsts.INVITER_USERID),
                json.optBoolean(RCConsts.INVITER_USER_AUTOMIX));
    }

    public boolean getInviterUserAutoMix() {
        return inviterUserAutoMix;
    }

    public String getInviteeUserId() {
        return inviteeUserId;
    }

    public String getInviterRoomId() {
        return inviterRoomId;
    }

    public String getInviterUserId() {
        return inviterUserId;
    }

    public String toString(String extra) {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips null ids, so an absent id is left out rather than written as JSON null.
            // The timeout and the auto-mix flag are always written.
            json.putOpt(RCConsts.INVITER_ROOMID, inviterRoomId);
            json.putOpt(RCConsts.INVITER_USERID, inviterUserId);
            json.putOpt(RCConsts.INVITEE_ROOMID, inviteeRoomId);
            json.putOpt(RCConsts.INVITEE_USERID, inviteeUserId);
            json.putOpt(RCConsts.INVITE_SESSIONID, inviteSessionId);
            json.put(RCConsts.INVITEE_TIMEOUTTIME, timeout);
            json.put(RCConsts.INVITER_USER_AUTOMIX, inviterUserAutoMix);
            // extra is added only when non-empty, and the JSON constructor never reads it back.
            if (!TextUtils.isEmpty(extra)) {
                json.put(RCConsts.EXTRA, extra);
            }
        } catch (JSONException e) {
            FinLog.e(TAG, "toString " + e.getMessage());
        }
        return json.toString();
    }

    @Override
    public String toString() {
        // Gives the same text as toString(extra), without an extra key.
        return toString(null);
    }
}

/*
 * Parses one user-state entry into typed fields while keeping the source JSON object, which
 * getJsonObject and toString return. State names are matched ignoring case, so "left" and "LEFT"
 * both give LEFT.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

import cn.rongcloud.rtc.base.RCRTCLiveRole;

import org.json.JSONObject;

/**
 * One entry of a room user-state message. JSON keys: userId, state (JOIN, LEFT or OFFLINE),
 * role (RCRTCLiveRole type, only on a role switch), sourceRoomId (only for members of a linked
 * room).
 */
public class UserState {
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_STATE = "state";
    private static final String KEY_ROLE = "role";
    private static final String KEY_SOURCE_ROOM_ID = "sourceRoomId";

    public enum State {
        JOIN,
        LEFT,
        OFFLINE
    }

    private final JSONObject json;
    private final String userId;
    private final State state;
    private final RCRTCLiveRole liveRole;
    private final String sourceRoomId;

    /** An unknown or missing state is read as JOIN. */
    public UserState(JSONObject json) {
        // The argument must be non-null. It is stored by reference, so later edits to the object
        // show through getJsonObject.
        this.json = json;
        this.userId = json.optString(KEY_USER_ID);
        State parsed = State.JOIN;
        // The loop does not stop at a match. Enum names are distinct, so at most one can match,
        // and when none does the JOIN default stays.
        for (State value : State.values()) {
            if (value.name().equalsIgnoreCase(json.optString(KEY_STATE))) {
                parsed = value;
            }
        }
        this.state = parsed;
        RCRTCLiveRole role = null;
        // Without a role key, liveRole is null. A role number that matches no RCRTCLiveRole type
        // also leaves it null.
        if (json.has(KEY_ROLE)) {
            int type = json.optInt(KEY_ROLE);
            for (RCRTCLiveRole value : RCRTCLiveRole.values()) {
                if (value.getType() == type) {
                    role = value;
                }
            }
        }
        this.liveRole = role;
        // A missing sourceRoomId reads as an empty string, not null.
        this.sourceRoomId = json.optString(KEY_SOURCE_ROOM_ID);
    }

    public String getUserId() {
        return userId;
    }

    public State getState() {
        return state;
    }

    public RCRTCLiveRole getLiveRole() {
        return liveRole;
    }

    public String getSourceRoomId() {
        return sourceRoomId;
    }

    public JSONObject getJsonObject() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}

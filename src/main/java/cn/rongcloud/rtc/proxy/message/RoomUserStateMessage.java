/*
 * Decodes a room user-state message. The raw JSON is kept for encode and toString, and each object
 * in the users array becomes a UserState, in array order.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.UserState;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Room members joining, leaving, going offline or switching role: {"users": [UserState JSON, ...]}. */
@MessageTag("RCRTC:RoomUserState")
public class RoomUserStateMessage extends MessageContent {
    private static final String KEY_USERS = "users";

    private final JSONObject json;
    private final List<UserState> userStates = new ArrayList<>();

    public RoomUserStateMessage(byte[] data) {
        json = MessageJson.parse(data);
        JSONArray users = MessageJson.array(json, KEY_USERS);
        // A missing users array leaves the list empty rather than null, so getUserStates never
        // returns null.
        if (users != null) {
            for (int i = 0; i < users.length(); i++) {
                JSONObject item = users.optJSONObject(i);
                // Non-object entries are skipped, so only objects reach UserState, whose
                // constructor dereferences its argument.
                if (item != null) {
                    userStates.add(new UserState(item));
                }
            }
        }
    }

    @Override
    public byte[] encode() {
        return MessageJson.bytes(json);
    }

    /**
     * Returns the internal mutable list, not a copy, so changes made by a caller are seen by every
     * later reader.
     */
    public List<UserState> getUserStates() {
        return userStates;
    }

    @Override
    public String toString() {
        return "RoomUserStateMessage" + json;
    }
}

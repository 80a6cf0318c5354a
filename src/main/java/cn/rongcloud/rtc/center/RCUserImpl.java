/*
 * Holds a user id and a room id fixed at construction; only the user id is readable.
 */
package cn.rongcloud.rtc.center;

public class RCUserImpl {

    private final String userId;
    private final String roomId;

    public RCUserImpl(String userId, String roomId) {
        this.userId = userId;
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }
}

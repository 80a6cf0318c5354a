/*
 * Lets callers list remote users or look one up by id, in either kind of room.
 */
package cn.rongcloud.rtc.api;

import java.util.List;

/**
 * What the main room and the other (cross-room) rooms have in common.
 */
public interface RCRTCBaseRoom {

    String getRoomId();

    RCRTCRemoteUser getRemoteUser(String userId);

    List<RCRTCRemoteUser> getRemoteUsers();
}

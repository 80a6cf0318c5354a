/*
 * A room joined alongside the main one, which adds its own events listener to the shared user
 * lookups.
 */
package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.api.callback.IRCRTCOtherRoomEventsListener;

public interface RCRTCOtherRoom extends RCRTCBaseRoom {

    void registerOtherRoomEventsListener(IRCRTCOtherRoomEventsListener listener);
}

/*
 * Groups the per-main-room bookkeeping for multi-room work: the joined rooms, the PK attributes as
 * seen from the main room, and the invitations sent and received. The room holder and the
 * attributes holder share the main room id, taken once from the room passed in. release() clears
 * all four holders together.
 */
package cn.rongcloud.rtc.engine.tools;

import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.engine.tools.multiroom.BaseRoomElemet;
import cn.rongcloud.rtc.engine.tools.multiroom.InviteMessageElement;
import cn.rongcloud.rtc.engine.tools.multiroom.InviteNotifyMessageElement;
import cn.rongcloud.rtc.engine.tools.multiroom.RoomAttributesElement;
import cn.rongcloud.rtc.module.RTCPingManager;
import cn.rongcloud.rtc.utils.FinLog;

public class MultiRoomManager {
    private static final String TAG = "MultiRoomManager";

    private final BaseRoomElemet baseRoomElemet;
    private final RoomAttributesElement roomAttributesElement;
    private final InviteMessageElement inviteMessageElement = new InviteMessageElement();
    private final InviteNotifyMessageElement inviteNotifyMessageElement = new InviteNotifyMessageElement();

    public MultiRoomManager(RCRoomImpl room, RTCPingManager pingManager) {
        baseRoomElemet = new BaseRoomElemet(room, pingManager);
        // The attributes holder takes its main room id from the room holder, so both compare
        // against the same id.
        roomAttributesElement = new RoomAttributesElement(baseRoomElemet.getMainRoomId());
    }

    public BaseRoomElemet getBaseRoomElemet() {
        return baseRoomElemet;
    }

    public RoomAttributesElement getRoomAttributesElement() {
        return roomAttributesElement;
    }

    public InviteMessageElement getInviteMessageElement() {
        return inviteMessageElement;
    }

    public InviteNotifyMessageElement getInviteNotifyMessageElement() {
        return inviteNotifyMessageElement;
    }

    /**
     * The holders stay usable after release but are empty. Other rooms are released and dropped
     * from ping tracking through the room holder.
     */
    public void release() {
        FinLog.d(TAG, "release mainRoomId: " + baseRoomElemet.getMainRoomId());
        baseRoomElemet.release();
        roomAttributesElement.release();
        inviteMessageElement.release();
        inviteNotifyMessageElement.release();
    }
}

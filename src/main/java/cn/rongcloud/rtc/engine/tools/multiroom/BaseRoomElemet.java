/*
 * Keeps the main room and the other rooms joined alongside it, keyed by room id, and keeps the
 * ping manager's list of other rooms in step with that map. Every public method locks this object,
 * so lookups and the derived stream lists see a consistent map. The main room is fixed at
 * construction; other rooms come and go through put, remove, otherRoomRelease and release.
 */
package cn.rongcloud.rtc.engine.tools.multiroom;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCBaseRoom;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.center.RCOtherRoomImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.module.RTCPingManager;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BaseRoomElemet {
    private static final String TAG = "BaseRoomElemet";

    private final String mainRoomId;
    /**
     * Insertion-ordered, so searches and the lists built from other rooms follow the order rooms
     * were put, with the main room first.
     */
    private final Map<String, RCRTCBaseRoom> rooms = new LinkedHashMap<>();
    private final RTCPingManager pingManager;

    public BaseRoomElemet(RCRTCBaseRoom mainRoom, RTCPingManager pingManager) {
        this.pingManager = pingManager;
        // A null main room leaves the map empty.
        mainRoomId = mainRoom != null ? mainRoom.getRoomId() : "";
        if (mainRoom != null) {
            rooms.put(mainRoomId, mainRoom);
        }
    }

    public String getMainRoomId() {
        return mainRoomId;
    }

    public synchronized void put(String roomId, RCRTCBaseRoom room) {
        rooms.put(roomId, room);
        // Only rooms other than the main one are registered with the ping manager; putting the
        // main id again just replaces its map entry.
        if (!TextUtils.equals(roomId, mainRoomId)) {
            pingManager.addOtherRoom(roomId);
        }
    }

    public synchronized RCRTCBaseRoom get(String roomId) {
        return rooms.get(roomId);
    }

    public synchronized RCRTCBaseRoom remove(String roomId) {
        // The ping manager is told before the map changes, whether or not the id is present.
        pingManager.removeOtherRoom(roomId);
        return rooms.remove(roomId);
    }

    /**
     * Rooms are asked in insertion order, and the first one that knows the user wins. When none
     * does, it logs a warning and returns null.
     */
    public synchronized RCRTCBaseRoom getRoomByUserId(String userId) {
        for (RCRTCBaseRoom room : rooms.values()) {
            if (room.getRemoteUser(userId) != null) {
                return room;
            }
        }
        FinLog.w(TAG, "getRoomByUserId: no room holds userId " + userId);
        return null;
    }

    /**
     * Collects the streams of every remote user in every other room into a new list, skipping
     * users whose stream list is null. The main room is never included.
     */
    public synchronized List<RCRTCInputStream> getOtherRoomInputStreams() {
        List<RCRTCInputStream> streams = new ArrayList<>();
        for (RCRTCBaseRoom room : otherRooms()) {
            for (RCRTCRemoteUser remoteUser : room.getRemoteUsers()) {
                List<RCRTCInputStream> userStreams = remoteUser.getStreams();
                if (userStreams != null) {
                    streams.addAll(userStreams);
                }
            }
        }
        return streams;
    }

    public synchronized List<RCRTCInputStream> getOtherRoomSubscribedStreams() {
        List<RCRTCInputStream> subscribed = new ArrayList<>();
        for (RCRTCInputStream stream : getOtherRoomInputStreams()) {
            // Each stream is cast to RCInputStreamImpl, and only SUBSCRIBED streams are kept.
            if (((RCInputStreamImpl) stream).getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED) {
                subscribed.add(stream);
            }
        }
        return subscribed;
    }

    /**
     * Lists the other rooms' ids in insertion order and changes nothing in the map or the ping
     * manager.
     */
    public synchronized List<String> leaveAllOtherRoom() {
        List<String> roomIds = new ArrayList<>();
        for (RCRTCBaseRoom room : otherRooms()) {
            roomIds.add(room.getRoomId());
        }
        return roomIds;
    }

    public synchronized void otherRoomRelease(String roomId) {
        // The main room is never removed or released here.
        if (TextUtils.equals(roomId, mainRoomId)) {
            return;
        }
        RCRTCBaseRoom room = remove(roomId);
        // Only RCOtherRoomImpl rooms are released; an unknown id yields null and nothing more.
        if (room instanceof RCOtherRoomImpl) {
            ((RCOtherRoomImpl) room).release();
        }
    }

    public synchronized void release() {
        // Each other room is taken off ping tracking and released. The main room is only dropped
        // from the map below, not released.
        for (RCRTCBaseRoom room : otherRooms()) {
            pingManager.removeOtherRoom(room.getRoomId());
            if (room instanceof RCOtherRoomImpl) {
                ((RCOtherRoomImpl) room).release();
            }
        }
        rooms.clear();
    }

    /**
     * Builds a new list, so the loops above never iterate the map itself.
     */
    private List<RCRTCBaseRoom> otherRooms() {
        List<RCRTCBaseRoom> others = new ArrayList<>();
        for (Map.Entry<String, RCRTCBaseRoom> entry : rooms.entrySet()) {
            if (!TextUtils.equals(entry.getKey(), mainRoomId)) {
                others.add(entry.getValue());
            }
        }
        return others;
    }
}

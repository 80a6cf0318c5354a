package cn.rongcloud.rtc.module;

import android.content.Context;
import android.text.TextUtils;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.utils.FinLog;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.model.RTCUser;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RTCPingManager {
    private static final String TAG = "RTCPingManager";

    private final String mRoomId;
    private final Context mContext;
    private final boolean mAutoReconnect;

    public RTCPingManager(String roomId, Context context, boolean autoReconnect) {
        mRoomId = roomId;
        mContext = context;
        mAutoReconnect = autoReconnect;
    }

    /**
     * Joins the room again over the IM signal. Success goes to the engine as 8102 (users, join
     * values); failure as 9001, which releases the room.
     */
    public void reJoinRoom(RCRTCRoomType roomType) {
        FinLog.i(TAG, "reJoinRoom roomId : " + mRoomId + " , autoReconnect : " + mAutoReconnect);
        SignalManager.getInstance().joinRoom(mRoomId, roomType, false,
                new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]>() {
                    @Override
                    public void onSuccess(List<RTCUser> users, Object[] values) {
                        FinLog.i(TAG, "reJoinRoom success roomId : " + mRoomId);
                        RTCEngineImpl.getInstance().sendMessage(8102, users, values);
                    }

                    @Override
                    public void onError(IRongCoreEnum.CoreErrorCode errorCode) {
                        FinLog.e(TAG, "reJoinRoom failed roomId : " + mRoomId + " , code : " + errorCode.getValue());
                        RTCEngineImpl.getInstance().sendMessage(9001, mRoomId);
                    }
                });
    }

    /**
     * Brings the room's remote users in line with the server's list after a rejoin: users gone
     * from the server are removed (left), new ones are added (joined, with their resources).
     */
    public void diffUsers(RCRoomImpl room, List<RTCUser> remoteUsers) {
        if (room == null) {
            return;
        }
        String localUserId = RTCEngineImpl.getInstance().getUserId();
        Map<String, RTCUser> serverUsers = new LinkedHashMap<>();
        if (remoteUsers != null) {
            for (RTCUser user : remoteUsers) {
                if (user != null && !TextUtils.isEmpty(user.getUid())
                        && !TextUtils.equals(user.getUid(), localUserId)) {
                    serverUsers.put(user.getUid(), user);
                }
            }
        }
        IRCRTCRoomEventsListener listener = room.getEventsListener();
        for (RCRTCRemoteUser remoteUser : new ArrayList<>(room.getRemoteUsers())) {
            if (serverUsers.remove(remoteUser.getUserId()) == null) {
                FinLog.i(TAG, "diffUsers left : " + remoteUser.getUserId());
                room.removeRemoteUser(remoteUser.getUserId());
                if (listener != null) {
                    listener.onUserLeft(remoteUser);
                }
            }
        }
        for (RTCUser user : serverUsers.values()) {
            Map data = user.getData();
            String uris = data == null ? null : (String) data.get("uris");
            RCRTCRemoteUser remoteUser = RCRemoteUserImpl.parseRemoteUsers(user.getUid(), uris);
            FinLog.i(TAG, "diffUsers joined : " + user.getUid());
            room.addRemoteUser(remoteUser);
            if (listener != null) {
                listener.onUserJoined(remoteUser);
                List<RCRTCInputStream> streams = ((RCRemoteUserImpl) remoteUser).getStreams();
                if (streams != null && !streams.isEmpty()) {
                    listener.onRemoteUserPublishResource(remoteUser, streams);
                }
            }
        }
    }
}

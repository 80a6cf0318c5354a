/*
 * Keeps a liveness check on an RTC room by sending an IM signalling ping every sPingIntervalMs on
 * a single-thread scheduler, counting consecutive failures under the instance lock. The
 * constructor starts pinging at once. stop shuts the scheduler down and start builds a new one, so
 * calling start after stop resumes with a fresh count. Extra rooms are pinged alongside the main
 * one, each with its own failure counter in a concurrent map. After a rejoin, diffUsers brings the
 * room's remote users in line with the server's list and raises the matching listener events.
 */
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
import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.model.RTCUser;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Pings the room over the IM signal from creation until stopped. After MAX_LOST pings in a row
 * fail, pinging stops and the engine gets 8101 (rejoin) with auto-reconnect, else 9001 (release
 * with a kick). A successful rejoin starts pinging again.
 */
public class RTCPingManager {
    private static final String TAG = "RTCPingManager";
    private static final String PING = "rtcPing";
    private static final int MAX_LOST = 3;
    /**
     * Read only when start builds a scheduler, so a change takes effect from the next start. The
     * first ping comes one interval after start, and each later one comes an interval after the
     * previous run ends.
     */
    static long sPingIntervalMs = 10000;

    private final String mRoomId;
    private final Context mContext;
    private final boolean mAutoReconnect;
    /**
     * Null while stopped; start, stop and onPingLost treat it as the running flag under the
     * instance lock.
     */
    private ScheduledExecutorService mPingTimer;
    /**
     * Counts consecutive failures of the main room; start and any successful ping reset it to 0.
     */
    private int mLostCount;
    /**
     * Maps each other room id to its consecutive failure count. It is concurrent because ping
     * callbacks update it while callers add and remove rooms.
     */
    private final Map<String, Integer> mOtherRooms = new ConcurrentHashMap<>();

    public RTCPingManager(String roomId, Context context, boolean autoReconnect) {
        mRoomId = roomId;
        mContext = context;
        mAutoReconnect = autoReconnect;
        start();
    }

    public synchronized void start() {
        // When already running, this returns without resetting the count, so repeated start calls,
        // such as one after a rejoin, keep a single scheduler.
        if (mPingTimer != null) {
            return;
        }
        mLostCount = 0;
        mPingTimer = Executors.newSingleThreadScheduledExecutor();
        mPingTimer.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                ping();
            }
        }, sPingIntervalMs, sPingIntervalMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (mPingTimer != null) {
            // shutdownNow cancels later pings. Replies to pings already sent still arrive, and
            // onPingLost drops their failures through its null check.
            mPingTimer.shutdownNow();
            mPingTimer = null;
        }
    }

    private void ping() {
        // Sends an empty payload. The reply comes back asynchronously, so the lost count changes
        // only in the callbacks.
        IMLibRTCClient.getInstance().RTCSignaling(mRoomId, PING, true, new byte[0],
                new IRongCoreCallback.ResultCallback<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        synchronized (RTCPingManager.this) {
                            mLostCount = 0;
                        }
                    }

                    @Override
                    public void onError(IRongCoreEnum.CoreErrorCode errorCode) {
                        onPingLost(errorCode);
                    }
                });
        // Other rooms are pinged on every tick of the same timer, so their pinging stops whenever
        // the main room's pinging stops.
        for (String otherRoomId : mOtherRooms.keySet()) {
            pingOtherRoom(otherRoomId);
        }
    }

    /**
     * Other rooms are pinged with the room. After MAX_LOST pings in a row fail, the other room is
     * dropped from pinging and the engine gets 2078 (other room id, code).
     */
    public void addOtherRoom(String otherRoomId) {
        mOtherRooms.put(otherRoomId, 0);
    }

    public void removeOtherRoom(String otherRoomId) {
        mOtherRooms.remove(otherRoomId);
    }

    private void pingOtherRoom(final String otherRoomId) {
        IMLibRTCClient.getInstance().RTCSignaling(otherRoomId, PING, true, new byte[0],
                new IRongCoreCallback.ResultCallback<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        // replace only acts on a room that is still present, so a success arriving
                        // after removal does not bring the room back.
                        mOtherRooms.replace(otherRoomId, 0);
                    }

                    @Override
                    public void onError(IRongCoreEnum.CoreErrorCode errorCode) {
                        // computeIfPresent increments atomically and gives null for a room already
                        // removed. With MAX_LOST at 3, the count goes 1, 2, 3 and the third
                        // failure in a row reports; a success in between resets it to 0.
                        Integer lost = mOtherRooms.computeIfPresent(otherRoomId, (id, count) -> count + 1);
                        // Only the callback whose remove actually takes the entry sends 2078, so
                        // failures that overlap report just once.
                        if (lost != null && lost >= MAX_LOST && mOtherRooms.remove(otherRoomId) != null) {
                            FinLog.w(TAG, "ping lost otherRoomId : " + otherRoomId + " , code : " + errorCode.getValue());
                            RTCEngineImpl.getInstance().sendMessage(2078, otherRoomId, errorCode.getValue());
                        }
                    }
                });
    }

    private void onPingLost(IRongCoreEnum.CoreErrorCode errorCode) {
        synchronized (this) {
            // A failure arriving after stop is ignored, so the engine hears at most one 8101 or
            // 9001 per run.
            if (mPingTimer == null) {
                return;
            }
            // For example, fail, fail, success, fail leaves the count at 1; only three failures
            // with no success between them trigger the action.
            mLostCount++;
            FinLog.w(TAG, "ping lost roomId : " + mRoomId + " , code : " + errorCode.getValue()
                    + " , count : " + mLostCount);
            if (mLostCount < MAX_LOST) {
                return;
            }
            // Stopped inside the lock so that later failures see a null timer; the engine is
            // messaged only after the lock is released.
            stop();
        }
        if (mAutoReconnect) {
            RTCEngineImpl.getInstance().sendMessage(8101);
        } else {
            RTCEngineImpl.getInstance().sendMessage(9001, mRoomId);
        }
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
                        // Restarts pinging with a zero count before the engine hears of the
                        // rejoin. If pinging never stopped, start leaves it as it is.
                        start();
                        RTCEngineImpl.getInstance().sendMessage(8102, users, values);
                    }

                    @Override
                    public void onError(IRongCoreEnum.CoreErrorCode errorCode) {
                        FinLog.e(TAG, "reJoinRoom failed roomId : " + mRoomId + " , code : " + errorCode.getValue());
                        // A failed rejoin is not retried here; it sends the same 9001 that is used
                        // when auto-reconnect is off.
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
        // Keyed by user id in server order, so a later duplicate id replaces an earlier entry.
        // Null users, empty ids and the local user are left out.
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
        // Iterates over a copy because removeRemoteUser changes the room's list. Removing each
        // match from serverUsers leaves it holding only the new users, while users present on both
        // sides are kept unchanged.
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
            Map<String, String> data = user.getData();
            String uris = data == null ? null : data.get("uris");
            RCRTCRemoteUser remoteUser = RCRemoteUserImpl.parseRemoteUsers(user.getUid(), uris);
            FinLog.i(TAG, "diffUsers joined : " + user.getUid());
            room.addRemoteUser(remoteUser);
            // New users are added to the room even when there is no listener. The publish event is
            // raised only when the parsed user has streams.
            if (listener != null) {
                listener.onUserJoined(remoteUser);
                List<RCRTCInputStream> streams = remoteUser.getStreams();
                if (streams != null && !streams.isEmpty()) {
                    listener.onRemoteUserPublishResource(remoteUser, streams);
                }
            }
        }
    }
}

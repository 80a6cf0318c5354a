// Stand-in for the IM client SDK's RTC signalling client (io.rong.imlib), backed by the in-process ImServer.
package io.rong.imlib;

public class IMLibRTCClient {
    private static final IMLibRTCClient INSTANCE = new IMLibRTCClient();

    private volatile IRTCRoomEventListener roomEventListener;

    private IMLibRTCClient() {}

    public static IMLibRTCClient getInstance() {
        return INSTANCE;
    }

    /** The reply or the error comes on the server's signalling thread, never the caller's. */
    public void RTCSignaling(
            String roomId,
            String signalName,
            boolean flag,
            byte[] data,
            IRongCoreCallback.ResultCallback<byte[]> callback) {
        ImServer.get().signal(
                RongCoreClient.getInstance().getCurrentUserId(), roomId, signalName, flag, data, callback);
    }

    /** Navigation JSON naming the media server; null while the client is not connected. */
    public String getVoIPInfo() {
        return RongCoreClient.getInstance().isConnected() ? ImServer.get().getVoIPInfo() : null;
    }

    public void SetRTCRoomEventListener(IRTCRoomEventListener listener) {
        roomEventListener = listener;
    }

    void onRoomEvent(byte[] data) {
        IRTCRoomEventListener listener = roomEventListener;
        if (listener != null) {
            listener.OnEventReceived(data);
        }
    }
}

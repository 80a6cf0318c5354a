// Stand-in for the IM client SDK's RTC callbacks (io.rong.imlib), written from this project's callers.
package io.rong.imlib;

import io.rong.imlib.model.RTCUser;

import java.util.List;

public class IRongCoreRTCCallback {

    public interface IRTCJoinRoomCallbackEx<T> {
        void onSuccess(List<RTCUser> users, T data);

        void onError(IRongCoreEnum.CoreErrorCode errorCode);
    }
}

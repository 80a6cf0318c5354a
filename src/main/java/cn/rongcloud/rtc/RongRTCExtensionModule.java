package cn.rongcloud.rtc;

import cn.rongcloud.rtc.engine.RTCEngineImpl;

import io.rong.imlib.IMLibExtensionModule;
import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus;

/**
 * Created by the IM client by name when the engine registers it. It passes the IM login and
 * connection changes on to the engine; received messages reach the engine through its message
 * router once the engine is initialised.
 */
public class RongRTCExtensionModule implements IMLibExtensionModule {

    public RongRTCExtensionModule() {
    }

    @Override
    public void onLogin(String userId, String token) {
        RTCEngineImpl.getInstance().onIMLogin(userId, token);
    }

    @Override
    public void onConnectionStatusChanged(ConnectionStatus status) {
        RTCEngineImpl.getInstance().onIMConnectChanged(status);
    }
}

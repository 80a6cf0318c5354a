/*
 * Bridges the IM client into the RTC engine singleton. The listed message classes are declared to
 * the IM layer, and login and connection-state events are handed to RTCEngineImpl unchanged.
 * Incoming messages are filtered so that only those from RTC room conversations reach the engine;
 * messages from any other conversation type are ignored here.
 */
package cn.rongcloud.rtc;

import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.proxy.message.CancelInviteMessage;
import cn.rongcloud.rtc.proxy.message.EndInviteMessage;
import cn.rongcloud.rtc.proxy.message.InviteAnswerMessage;
import cn.rongcloud.rtc.proxy.message.InviteMessage;
import cn.rongcloud.rtc.proxy.message.InviteTimeoutMessage;
import cn.rongcloud.rtc.proxy.message.KickMessage;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;
import cn.rongcloud.rtc.proxy.message.TotalContentResources;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;

import io.rong.imlib.IMLibExtensionModule;
import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.Arrays;
import java.util.List;

/**
 * Created by the IM client by name when the engine registers it. It registers the RTC message
 * types and passes the IM login, connection changes and the messages of RTC rooms on to the
 * engine.
 */
public class RongRTCExtensionModule implements IMLibExtensionModule {

    public RongRTCExtensionModule() {
    }

    @Override
    public List<Class<? extends MessageContent>> getMessageTypes() {
        // Arrays.asList returns a fixed-size list, so a caller that tries to add or remove types
        // gets UnsupportedOperationException. A message class left out of this list is not
        // registered through this module.
        return Arrays.asList(RoomUserStateMessage.class, KickMessage.class, PublishResourceMessage.class,
                UnPublishResourceMessage.class, ModifyResourceMessage.class, TotalContentResources.class,
                InviteMessage.class, CancelInviteMessage.class, InviteAnswerMessage.class,
                InviteTimeoutMessage.class, EndInviteMessage.class);
    }

    @Override
    public void onLogin(String userId, String token) {
        RTCEngineImpl.getInstance().onIMLogin(userId, token);
    }

    @Override
    public void onConnectionStatusChanged(ConnectionStatus status) {
        RTCEngineImpl.getInstance().onIMConnectChanged(status);
    }

    @Override
    public void onReceivedMessage(Message message) {
        // The conversation type is checked before the engine is looked up, so messages from other
        // conversations never touch RTCEngineImpl.
        if (message.getConversationType() == Conversation.ConversationType.RTC_ROOM) {
            RTCEngineImpl.getInstance().onReceivedMessage(message);
        }
    }
}

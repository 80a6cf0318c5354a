/*
 * Declares the main room. Besides the shared user lookups, it gives access to the local user, room
 * events, live and CDN input streams, a hook on remote audio data, room attributes and message
 * sending. The audio hook's return value may replace the bytes of each frame.
 */
package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCCDNInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;

import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.model.MessageContent;

import java.util.List;
import java.util.Map;

public interface RCRTCRoom extends RCRTCBaseRoom {

    RCRTCLocalUser getLocalUser();

    void registerRoomListener(IRCRTCRoomEventsListener listener);

    List<RCRTCInputStream> getLiveStreams();

    RCRTCCDNInputStream getCDNStream();

    void setRemoteAudioDataListener(IRCRTCAudioDataListener listener);

    void setAttributeValue(String key, String value, MessageContent message, IRCRTCResultCallback callback);

    void getAttributes(List<String> keys, IRCRTCResultDataCallback<Map<String, String>> callback);

    void deleteAttributes(List<String> keys, MessageContent message, IRCRTCResultCallback callback);

    /**
     * Reports through the IM library's ISendMessageCallback rather than the RTC callback types.
     */
    void sendMessage(MessageContent message, IRongCoreCallback.ISendMessageCallback callback);
}

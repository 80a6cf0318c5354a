package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCCDNInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;

import java.util.List;

public interface RCRTCRoom extends RCRTCBaseRoom {

    RCRTCLocalUser getLocalUser();

    void registerRoomListener(IRCRTCRoomEventsListener listener);

    List<RCRTCInputStream> getLiveStreams();

    RCRTCCDNInputStream getCDNStream();

    void setRemoteAudioDataListener(IRCRTCAudioDataListener listener);
}

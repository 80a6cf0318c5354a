/*
 * Gives wrappers the underlying engine and current listener; RTCBaseWrapper reads both through it.
 */
package cn.rongcloud.rtc.wrapper.core;

import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.wrapper.listener.IRCRTCIWListener;

public interface IRTCEngineForInternal {

    RCRTCEngine getRTCEngine();

    IRCRTCIWListener getListener();
}

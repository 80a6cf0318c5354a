/*
 * Lets a render view report its kind, normal or Flutter, through getViewType.
 */
package cn.rongcloud.rtc.wrapper.core;

import cn.rongcloud.rtc.wrapper.constants.RCRTCIWViewType;

public interface IRCRTCIWView {

    RCRTCIWViewType getViewType();
}

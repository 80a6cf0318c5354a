/*
 * Declares the handle to a live broadcast. It names the room, user and live URL, and adds or
 * removes publishing URLs, each callback receiving a String array. It also sets the mix layout and
 * switches the inner CDN.
 */
package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.api.RCRTCMixConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;

public interface RCRTCLiveInfo {

    void addPublishStreamUrl(String streamUrl, IRCRTCResultDataCallback<String[]> callBack);

    void removePublishStreamUrl(String streamUrl, IRCRTCResultDataCallback<String[]> callBack);

    void setMixConfig(RCRTCMixConfig mixConfig, IRCRTCResultCallback callBack);

    void enableInnerCDN(boolean isEnable, IRCRTCResultCallback callBack);

    String getLiveUrl();

    String getRoomId();

    String getUserId();
}

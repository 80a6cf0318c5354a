/*
 * Gives a remote participant's id and input streams, either all at once or one stream chosen by
 * tag and media type.
 */
package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;

import java.util.List;

public interface RCRTCRemoteUser {

    String getUserId();

    List<RCRTCInputStream> getStreams();

    RCRTCInputStream getStream(String tag, RCRTCMediaType mediaType);
}

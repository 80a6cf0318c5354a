/*
 * Marks streams sent from this device; adds nothing to its two parent interfaces.
 */
package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.webrtc.IStreamResource;

public interface RCRTCOutputStream extends RCRTCStream, IStreamResource {
}

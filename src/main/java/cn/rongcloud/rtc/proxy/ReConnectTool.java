/*
 * Restores the user's resource state on the signalling server after a reconnect by turning the
 * published resource lists into JSON arrays and sending them as user status.
 */
package cn.rongcloud.rtc.proxy;

import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ResourceTools;
import cn.rongcloud.rtc.webrtc.IStreamResource;
import io.rong.imlib.model.RTCStatusDate;
import java.util.List;
import org.json.JSONArray;

public class ReConnectTool {
    private static final String TAG = "ReConnectTool";

    /**
     * Announces the user's resources again after a reconnect, as the whole-resource message. A
     * plain reconnect with nothing published has nothing to announce; a forced one (rejoin)
     * always sends.
     */
    public static AsyncResult sendSourceMessage(String roomId, boolean force, List<MediaResourceInfo> publish,
                                                List<? extends IStreamResource> pub,
                                                List<MediaResourceInfo> mcuPublish) {
        // Nothing is sent here; the publish list, possibly null, is handed back through
        // AsyncResult.
        if (!force && (publish == null || publish.isEmpty())) {
            FinLog.d(TAG, "sendSourceMessage: nothing published, roomId : " + roomId);
            return AsyncResult.create(publish).getResult();
        }
        // Null lists and null entries become "[]", so a forced send with nothing published still
        // writes empty arrays.
        String uris = mediaResourceInfoListToJson(publish);
        String mcuUris = mediaResourceInfoListToJson(mcuPublish);
        FinLog.d(TAG, "sendSourceMessage: force : " + force + " , uris : " + uris);
        // Regular and MCU resources go under "uris" and "mcu_uris" in a single call.
        RTCStatusDate[] userData = {
                ResourceTools.getStatusDate("uris", uris),
                ResourceTools.getStatusDate("mcu_uris", mcuUris)};
        // Sent under the whole-resource message name, with no entries in the last array.
        return SignalManager.getInstance().syncRTCSetUserResource(
                roomId, userData, "RCRTC:TotalContentResources", new RTCStatusDate[0]);
    }

    public static String mediaResourceInfoListToJson(List<MediaResourceInfo> list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (MediaResourceInfo info : list) {
                if (info != null) {
                    // Each entry adds the object returned by its getJsonObject, in list order.
                    array.put(info.getJsonObject());
                }
            }
        }
        return array.toString();
    }
}

/*
 * Formats report records and writes them to the log under one tag. Each public entry point picks a
 * prefix (APP or LIB), a record-kind suffix and a level. report then builds "<prefix><TAG
 * name><suffix> level:<n> <content>", where content turns a '|'-separated key list and matching
 * values into a JSON object. Variants taking an RTCErrorCode put a "code" key and the code's value
 * before the others. The Android log priority follows the suffix, not the numeric level.
 */
package cn.rongcloud.rtc.utils;

import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.base.RTCErrorCode;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportUtil {

    private static final String LOG_TAG = "RCRTCReport";
    /**
     * APP and LIB are the two record prefixes; the suffixes below mark the record kind.
     */
    private static final String APP = "A-";
    private static final String LIB = "L-";
    private static final String TASK = "-T";
    private static final String RES = "-R";
    private static final String STATUS = "-S";
    private static final String OPERATE = "-O";
    private static final String ERROR = "-E";
    private static final String WARN = "-W";
    /**
     * Numeric levels printed into the record. They do not choose the log priority, which report
     * takes from the suffix.
     */
    private static final int LEVEL_INFO = 0;
    private static final int LEVEL_WARN = 1;
    private static final int LEVEL_ERROR = 2;

    /**
     * Operation names; a record shows the constant's name unchanged through getTag.
     */
    public enum TAG {
        ADDPUBLISHSTREAMURL,
        ANSWER_INVITE,
        AUDIORECORDSTATUS,
        BROADCAST_CDN_SERVER,
        CANCELREQUESTJOINOTHERROOM,
        CANCEL_INVITE,
        CHANGEAUDIOINPUT,
        CHANGE_CDN_VIDEO_SIZE,
        CREATEANSWER,
        CREATEEGLFAILED,
        CREATEOFFER,
        DELETEATTRIBUTE,
        DELETEROOMATTRIBUTE,
        EFFECTFINISHED,
        ENABLETINYSTREAM,
        ENABLE_INNER_CDN,
        END_INVITE,
        ENGINESUBSCRIBESTREAMS,
        EXCHANGEVIDEOSIZE,
        FINISHOTHERROOM,
        GETATTRIBUTE,
        GETROOMATTRIBUTE,
        GETRTCTOKEN,
        GET_CDN_URI,
        IMLOGIN,
        IMLOGOUT,
        INVALID_PROTOCOL,
        INVITE,
        INVITETIMEOUT,
        JOINOTHERROOM,
        JOINROOM,
        JOINRTCROOMANDGETDATA,
        KICKEDBYOTHERCLIENT,
        KICKEDFROMSERVER,
        LEAVELIVE,
        LEAVEOTHERROOM,
        LEAVEROOM,
        MCUCONFIGREQUEST,
        MCU_CONFIG,
        MIXINGSTATECHANGED,
        MODIFYRESOURCE,
        ONFIRSTFRAME,
        ONICECONNECTIONCHANGE,
        ONREMOTEUSERJOINED,
        ONREMOTEUSERLEFT,
        ONREMOTEUSERMODIFYRESOURCE,
        ONREMOTEUSEROFFLINE,
        ONREMOTEUSERPUBLISHRESOURCE,
        ONREMOTEUSERUNPUBLISHRESOURCE,
        ONREMOVEREMOTESTREAM,
        OPENSLES_DEVICE_ERR,
        PAUSEALLEFFECTS,
        PAUSEEFFECT,
        PAUSEMIX,
        PLAYEFFECT,
        PLAYER_MUTE,
        PLAYER_RECONNECT,
        PLAYER_STATE,
        PRELOADEFFECT,
        PUBLISHAVSTREAM,
        PUBLISHLIVEAVSTREAM,
        PULL_KV,
        PUT_INNER_DATA,
        RELEASEROOM,
        RELEASERTCENGINE,
        REMOVEPUBLISHSTREAMURL,
        REQUESTJOINOTHERROOM,
        RESETAUDIOINPUT,
        RESETICE,
        RESOLUTIONCHANGED,
        RESPONSEJOINOTHERROOM,
        RESUBSCRIBESTREAMS,
        RESUMEALLEFFECTS,
        RESUMEEFFECT,
        RESUMEMIX,
        RTCCONFIG,
        RTCINIT,
        RTCNAVIDATA,
        RTCUNINIT,
        SDPEXCHANGE,
        SEEKTO,
        SENDEVENTMESSAGE,
        SETATTRIBUTEVALUE,
        SETAUDIOQUALITYMIXCONFIG,
        SETCAMERADISPLAYORIENTATION,
        SETCAMERAEXPOSUREPOSITIONINPREVIEW,
        SETCAMERAFOCUSPOSITIONINPREVIEW,
        SETCAMERAPARAMS,
        SETCAMERAPREVIEWMIRROR,
        SETEFFECTSVOLUME,
        SETEFFECTVOLUMEBYID,
        SETFRAMEORIENTATION,
        SETLOCALSDP,
        SETMEDIASERVERURL,
        SETMIXCONFIG,
        SETMIXINGVOLUME,
        SETPLAYBACKVOLUME,
        SETREMOTESDP,
        SETROOMATTRIBUTEVALUE,
        SETTINYVIDEOCONFIG,
        SETTRACK,
        SET_STREAM_MUTE,
        STARTCAPTURE,
        STARTMIX,
        START_SCREEN_CAPTURE,
        STOPALLEFFECTS,
        STOPCAPTURE,
        STOPEFFECT,
        STOPMIX,
        STOP_SCREEN_CAPTURE,
        SUBSCRIBEAVSTREAM,
        SUBSCRIBELIVESTREAM,
        SUBSCRIBELIVEURL,
        SWITCHCAMERA,
        SWITCHSTREAMTINYORNORMAL,
        SWITCH_TO_AUDIENCE,
        SWITCH_TO_BROADCASTER,
        TRANSITIONTOSTATE,
        UNHANDLEDMESSAGE,
        UNLOADALLEFFECTS,
        UNLOADEFFECT,
        UNPUBLISHAVSTREAM,
        UNPUBLISHLIVEAVSTREAM,
        UNSUBSCRIBEAVSTREAM,
        UNSUBSCRIBELIVESTREAM,
        UNSUB_CDN_STREAM,
        USESPEAKER,
        VIDEOVIEW_STATUS,
        VIEWERJOINROOM,
        VIEWERQUITROOM;

        public String getTag() {
            return name();
        }
    }

    private ReportUtil() {
    }

    public static void appTask(TAG tag, String keys, Object... values) {
        report(APP, tag, TASK, LEVEL_INFO, keys, values);
    }

    public static void appRes(TAG tag, String keys, Object... values) {
        report(APP, tag, RES, LEVEL_INFO, keys, values);
    }

    public static void appStatus(TAG tag, String keys, Object... values) {
        report(APP, tag, STATUS, LEVEL_INFO, keys, values);
    }

    public static void appOperate(TAG tag, String keys, Object... values) {
        report(APP, tag, OPERATE, LEVEL_INFO, keys, values);
    }

    public static void appError(TAG tag, String keys, Object... values) {
        report(APP, tag, ERROR, LEVEL_WARN, keys, values);
    }

    /**
     * level is printed as given and is not checked against the LEVEL constants.
     */
    public static void appError(TAG tag, int level, String keys, Object... values) {
        report(APP, tag, ERROR, level, keys, values);
    }

    /**
     * Passes null keys, so the content holds only the code.
     */
    public static void appError(TAG tag, RTCErrorCode code) {
        appError(tag, code, null);
    }

    public static void appError(TAG tag, RTCErrorCode code, String keys, Object... values) {
        appError(tag, LEVEL_WARN, code, keys, values);
    }

    /**
     * Example: keys "roomId" with value "r1" become keys "code|roomId" and values [code value,
     * "r1"].
     */
    public static void appError(TAG tag, int level, RTCErrorCode code, String keys, Object... values) {
        report(APP, tag, ERROR, level, withCode(keys), withCode(code, values));
    }

    public static void libTask(TAG tag, String keys, Object... values) {
        report(LIB, tag, TASK, LEVEL_INFO, keys, values);
    }

    /**
     * No keys, so the record content is {}.
     */
    public static void libRes(TAG tag) {
        report(LIB, tag, RES, LEVEL_INFO, null);
    }

    public static void libRes(TAG tag, String keys, Object... values) {
        report(LIB, tag, RES, LEVEL_INFO, keys, values);
    }

    public static void libStatus(TAG tag, String keys, Object... values) {
        report(LIB, tag, STATUS, LEVEL_INFO, keys, values);
    }

    public static void libError(TAG tag, String keys, Object... values) {
        report(LIB, tag, ERROR, LEVEL_WARN, keys, values);
    }

    public static void libError(TAG tag, int level, String keys, Object... values) {
        report(LIB, tag, ERROR, level, keys, values);
    }

    /**
     * serious selects LEVEL_ERROR over LEVEL_WARN. The record is logged at error priority either
     * way, because the suffix is ERROR.
     */
    public static void libError(TAG tag, boolean serious, String keys, Object... values) {
        report(LIB, tag, ERROR, serious ? LEVEL_ERROR : LEVEL_WARN, keys, values);
    }

    public static void libError(TAG tag, RTCErrorCode code, String keys, Object... values) {
        report(LIB, tag, ERROR, LEVEL_WARN, withCode(keys), withCode(code, values));
    }

    /**
     * Same as libError with a code, but the -W suffix logs it at warning priority.
     */
    public static void libErrorW(TAG tag, RTCErrorCode code, String keys, Object... values) {
        report(LIB, tag, WARN, LEVEL_WARN, withCode(keys), withCode(code, values));
    }

    /**
     * Publish and unpublish records share one key list; the streams are flattened by
     * resourceToString.
     */
    public static void reportRemoteUserResource(boolean publish, String roomId, String userId,
            List<? extends RCRTCStream> streams) {
        report(LIB, publish ? TAG.ONREMOTEUSERPUBLISHRESOURCE : TAG.ONREMOTEUSERUNPUBLISHRESOURCE, STATUS,
                LEVEL_INFO, "roomId|userId|streams", roomId, userId, resourceToString(streams));
    }

    /**
     * Gives "null" for a null list and "[]" for an empty one. Otherwise it gives
     * "[{streamId:...,tag:...,mediaType:...},...]", writing "null" for each null entry.
     */
    public static String resourceToString(List<? extends RCRTCStream> streams) {
        if (streams == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder("[");
        for (RCRTCStream stream : streams) {
            // A length above 1 means something already follows the "[", so a comma is needed.
            if (builder.length() > 1) {
                builder.append(",");
            }
            if (stream == null) {
                builder.append("null");
                continue;
            }
            builder.append("{streamId:").append(stream.getStreamId())
                    .append(",tag:").append(stream.getTag())
                    .append(",mediaType:").append(stream.getMediaType())
                    .append("}");
        }
        return builder.append("]").toString();
    }

    /**
     * Example: appTask(TAG.JOINROOM, "roomId", "r1") logs at info priority "A-JOINROOM-T level:0
     * {"roomId":"r1"}". A null tag prints "null" in its place.
     */
    public static void report(String prefix, TAG tag, String suffix, int level, String keys, Object... values) {
        String record = prefix + (tag == null ? "null" : tag.getTag()) + suffix + " level:" + level + " "
                + content(keys, values);
        if (ERROR.equals(suffix)) {
            FinLog.e(LOG_TAG, record);
        } else if (WARN.equals(suffix)) {
            FinLog.w(LOG_TAG, record);
        } else {
            FinLog.i(LOG_TAG, record);
        }
    }

    private static String withCode(String keys) {
        // Null or empty keys leave just "code", matching the single value that withCode adds.
        return keys == null || keys.isEmpty() ? "code" : "code|" + keys;
    }

    private static Object[] withCode(RTCErrorCode code, Object[] values) {
        int size = values == null ? 0 : values.length;
        Object[] all = new Object[size + 1];
        // The code goes first so it pairs with the leading "code" key; a null code is written as
        // JSON null.
        all[0] = code == null ? null : code.getValue();
        if (size > 0) {
            System.arraycopy(values, 0, all, 1, size);
        }
        return all;
    }

    /**
     * Null keys give "{}". Keys with no values are logged as {"data":"<keys>"}, so keys can carry
     * a plain message. Otherwise names pair with values by position: missing values become null,
     * extra values are dropped, and each value is stored as its String.valueOf text.
     */
    private static String content(String keys, Object[] values) {
        if (keys == null) {
            return "{}";
        }
        if (values == null || values.length == 0) {
            return "{\"data\":" + JSONObject.quote(keys) + "}";
        }
        String[] names = keys.split("\\|");
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < names.length; i++) {
                Object value = i < values.length ? values[i] : null;
                json.put(names[i], value == null ? JSONObject.NULL : String.valueOf(value));
            }
        } catch (JSONException e) {
            // If building the JSON fails, the raw key string is logged instead.
            return keys;
        }
        return json.toString();
    }
}

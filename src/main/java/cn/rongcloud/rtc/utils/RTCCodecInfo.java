/*
 * Builds a JSON report of the device's media codecs, logs it and returns it as a string.
 * getMediaCodecInfo walks MediaCodecList by index and records each codec's name. For each
 * supported MIME type it adds the color formats, each as the raw int plus a readable alias from
 * getCodecCapabilities. show then writes the JSON to Logcat in 4000-character pieces, and
 * getInstance hands out the one instance held by the nested holder class.
 */
package cn.rongcloud.rtc.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class RTCCodecInfo {
    /**
     * Returns the instance created when SingletonHolder is first initialized; the private
     * constructor stops other classes from making more.
     */
    public static RTCCodecInfo getInstance() {
        return SingletonHolder.info;
    }

    private RTCCodecInfo() {
    }

    public static class SingletonHolder {
        public static RTCCodecInfo info = new RTCCodecInfo();

        private SingletonHolder() {
        }
    }

    private static final String TAG = "RTCCodecInfo";

    /**
     * These serve as case labels in getCodecCapabilities and must stay distinct from each other
     * and from the other cases.
     */
    private static final int COLOR_FormatYUV420Flexible = 0x7F420888;
    private static final int COLOR_QCOM_FORMATYVU420PackedSemiPlanar32m4ka = 0x7FA30C01;
    private static final int COLOR_QCOM_FORMATYVU420PackedSemiPlanar16m4ka = 0x7FA30C02;
    private static final int COLOR_QCOM_FORMATYVU420PackedSemiPlanar64x32Tile2m8ka = 0x7FA30C03;
    private static final int COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m = 0x7FA30C04;

    public String getMediaCodecInfo() {

        JSONArray s = new JSONArray();

        String codecCapabilities;
        Integer fromcapabitities;
        try {
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                MediaCodecInfo infofromindex = MediaCodecList.getCodecInfoAt(i);

                JSONObject jsonObject = new JSONObject();

                // A null entry adds nothing to the array, so the report can list fewer codecs than
                // getCodecCount reports.
                if (infofromindex != null) {
                    jsonObject.put("codecName", infofromindex.getName());

                    String[] types = infofromindex.getSupportedTypes();
                    JSONObject jsonSupportedType;

                    JSONArray jsonSupportedTypeArray = new JSONArray();
                    for (String mymime : types) {
                        jsonSupportedType = new JSONObject();
                        jsonSupportedType.put("mimeType", mymime);

                        // getCapabilitiesForType throws IllegalArgumentException for a type it
                        // rejects. That type is still added below, with its mimeType but no
                        // colorFormats key.
                        try {

                            MediaCodecInfo.CodecCapabilities cc = infofromindex.getCapabilitiesForType(mymime);

                            JSONArray jsonColorFormat = new JSONArray();

                            JSONObject jsonInnerColor;
                            // A null capabilities object leaves colorFormats as an empty array.
                            if (cc != null) {
                                for (int j = 0; j < cc.colorFormats.length; j++) {
                                    jsonInnerColor = new JSONObject();
                                    fromcapabitities = cc.colorFormats[j];
                                    codecCapabilities = getCodecCapabilities(fromcapabitities);
                                    // "color" holds the int as reported, and "alias" holds its
                                    // name from the switch, or its hex form when no case matches.
                                    jsonInnerColor.put("color", fromcapabitities);
                                    jsonInnerColor.put("alias", codecCapabilities);

                                    jsonColorFormat.put(jsonInnerColor);

                                }
                            }


                            jsonSupportedType.put("colorFormats", jsonColorFormat);

                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }

                        jsonSupportedTypeArray.put(jsonSupportedType);

                    }

                    jsonObject.put("mediaTypes", jsonSupportedTypeArray);
                    s.put(jsonObject);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building, JSONException included, discards the partial report and
            // returns an empty string.
            return "";
        }

        // A logging failure is swallowed, so the returned string does not depend on show
        // succeeding.
        try {
            show(s.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s.toString();
    }

    /**
     * Unmatched values fall to the default and become "0x" plus lowercase hex without padding; for
     * example, 255 gives "0xff".
     */
    private static String getCodecCapabilities(int fromCapabilities) {
        String codecCapabilities;
        switch (fromCapabilities) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                codecCapabilities = "COLOR_FormatYUV420Planar";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                codecCapabilities = "COLOR_FormatYUV420SemiPlanar";
                break;
            case COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m:
                codecCapabilities = "COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m";
                break;
            case COLOR_QCOM_FORMATYVU420PackedSemiPlanar16m4ka:
                codecCapabilities = "COLOR_QCOM_FORMATYVU420PackedSemiPlanar16m4ka";
                break;
            case COLOR_QCOM_FORMATYVU420PackedSemiPlanar32m4ka:
                codecCapabilities = "COLOR_QCOM_FORMATYVU420PackedSemiPlanar32m4ka";
                break;
            case COLOR_QCOM_FORMATYVU420PackedSemiPlanar64x32Tile2m8ka:
                codecCapabilities = "COLOR_QCOM_FORMATYVU420PackedSemiPlanar64x32Tile2m8ka";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                codecCapabilities = "COLOR_QCOM_FormatYUV420SemiPlanar";
                break;

            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                codecCapabilities = "COLOR_TI_FormatYUV420PackedSemiPlanar";
                break;
            case COLOR_FormatYUV420Flexible:
                codecCapabilities = "COLOR_FormatYUV420Flexible";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface:
                codecCapabilities = "COLOR_FormatSurface";
                break;
            default:
                codecCapabilities = "0x" + Integer.toHexString(fromCapabilities);
                break;
        }
        return codecCapabilities;
    }

    // Logcat truncates long lines, so the content is logged in segments
    private static void show(String s) {
        s = s.trim();
        int segmentSize = 4000;
        long length = s.length();
        // Example: a 9500-character string logs [0,4000), then [4000,8000), and then
        // substring(8000) because 9500 <= 12000. An empty string logs nothing.
        for (int i = 0; i < length; i += segmentSize) {
            int end = i + segmentSize;
            String logContent = (length <= end) ? s.substring(i) : s.substring(i, end);
            // Each piece is trimmed again, so spaces that fall at a cut are dropped from the log.
            Log.i(TAG, logContent.trim());
        }
    }


}

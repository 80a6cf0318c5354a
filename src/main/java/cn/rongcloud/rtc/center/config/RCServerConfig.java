/*
 * Stores a server-supplied JSON configuration of audio and video tuning values in the session
 * manager's key-value store, and reads them back through typed static getters that each pass their
 * own default. saveConfig is the only writer in this class. It copies each recognised key that is
 * present and non-null, and for most enum-like fields it turns an integer code into an enum
 * constant name. The getters rebuild enums from those stored names with valueOf. Getters always
 * read from RongRTCSessionManager.getInstance(), so they see saved values only when saveConfig was
 * given that same instance.
 */
package cn.rongcloud.rtc.center.config;

import android.media.MediaRecorder;
import android.util.Log;

import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RCServerConfig {
    private static final String TAG = "RCServerConfig";

    /**
     * Each KEY_ constant is both the JSON field name that saveConfig looks for and the entry name
     * in the session manager, so renaming one changes the expected server field and the stored key
     * together.
     */
    public static final String KEY_CENTER_CONFIG_MINRATE = "minRate";
    public static final String KEY_CENTER_CONFIG_MAXRATE = "maxRate";
    public static final String KEY_CENTER_CONFIG_VIDEO_WIDTH = "videoWidth";
    public static final String KEY_CENTER_CONFIG_VIDEO_HEIGHT = "videoHeight";
    public static final String KEY_CENTER_CONFIG_VIDEO_FPS = "videoFps";

    public static final String KEY_CENTER_CONFIG_SAMPLE_RATE = "audioSampleRate";
    public static final String KEY_CENTER_CONFIG_AUDIO_BIT_RATE = "audioBitRate";
    public static final String KEY_CENTER_CONFIG_AGC_CONTROL = "agcControl";
    public static final String KEY_CENTER_CONFIG_AGC_TDBOV = "agcTargetDBOV";
    public static final String KEY_CENTER_CONFIG_AGC_COMPRESSION = "agcCompression";
    public static final String KEY_CENTER_CONFIG_PRE_AMPLIFIER = "preAmplifier";
    public static final String KEY_CENTER_CONFIG_PRE_AMPLIFIER_LEVEL = "preAmplifierLevel";
    public static final String KEY_CENTER_CONFIG_ECHOCANCEL = "echoCancel";
    public static final String KEY_CENTER_CONFIG_HIGH_PASS = "highPass";
    public static final String KEY_CENTER_CONFIG_ECHO_CANCEL_FILTER_ENABLE = "echoCancelFilterEnable";
    public static final String KEY_CENTER_CONFIG_NOISE_SUPPRESSION = "noiseSuppression";
    public static final String KEY_CENTER_CONFIG_NOISE_SUPPRESSION_LEVEL = "noiseSuppressionLevel";
    public static final String KEY_CENTER_CONFIG_STEREO_ENABLE = "stereoEnable";
    public static final String KEY_CENTER_CONFIG_TEXTURE_ENABLE = "textureEnable";
    public static final String KEY_CENTER_CONFIG_HIGHT_PROFILE = "highProfile";
    public static final String KEY_CENTER_CONFIG_HW_ENCODE = "hwEncode";
    public static final String KEY_CENTER_CONFIG_HW_DECODE = "hwDecode";
    public static final String KEY_CENTER_CONFIG_ENCODER_COLOR = "encodeColor";
    public static final String KEY_CENTER_CONFIG_DECODE_COLOR = "decodeColor";
    public static final String KEY_CENTER_CONFIG_HW_ENCODER_FRAME_RATE = "hwEncoderFrameRate";
    public static final String KEY_CENTER_CONFIG_HW_ENCODER_KEY_FRAME_INTERVAL = "hwEncoderKeyFrameInterval";
    public static final String KEY_CENTER_CONFIG_ENCODE_BITRATE_MODE = "encodeBitRateMode";
    public static final String KEY_CENTER_CONFIG_USE_AUDIO_RECORDER = "useAudioRecorder";
    public static final String KEY_CENTER_CONFIG_AUDIO_SOURCE = "audioSource";
    public static final String KEY_CENTER_CONFIG_AUDIO_CODEC_TYPE = "audioCodecType";



    /**
     * Passes 48000 as the default to the session manager; whatever integer the server sent is
     * returned with no range check here.
     */
    public static int getAudioSampleRate(){
        return RongRTCSessionManager.getInstance().getInt(KEY_CENTER_CONFIG_SAMPLE_RATE, 48000);
    }

    public static int getAudioBitRate(){
        // The default of 32 and any stored value are returned as-is; no unit conversion happens in
        // this class.
        return RongRTCSessionManager.getInstance().getInt(KEY_CENTER_CONFIG_AUDIO_BIT_RATE, 32);
    }


    public static boolean isAGCControl(){
       return RongRTCSessionManager.getInstance().getBool(KEY_CENTER_CONFIG_AGC_CONTROL, true);
    }

    public static int getAGCTargetdbov(){
        return RongRTCSessionManager.getInstance().getInt(KEY_CENTER_CONFIG_AGC_TDBOV, -3);
    }

    public static int getAGCCompression(){
        return RongRTCSessionManager.getInstance().getInt(KEY_CENTER_CONFIG_AGC_COMPRESSION, 9);
    }

    /**
     * The boolean getters from here on all follow the same pattern: each reads a single key and
     * passes its own default, true or false, to the session manager.
     */
    public static boolean isTextureEnable(){
        return RongRTCSessionManager.getInstance().getBool(KEY_CENTER_CONFIG_TEXTURE_ENABLE, true);
    }

    public static boolean isHighProfile(){
        return RongRTCSessionManager.getInstance().getBool(KEY_CENTER_CONFIG_HIGHT_PROFILE, false);
    }

    public static boolean isStereo(){
        return RongRTCSessionManager.getInstance().getBool(KEY_CENTER_CONFIG_STEREO_ENABLE, true);
    }

    public static boolean isHardWareEncode(){
        return RongRTCSessionManager.getInstance().getBool(KEY_CENTER_CONFIG_HW_ENCODE, true);
    }

    public static boolean isHardWareDecode(){
        return RongRTCSessionManager.getInstance().getBool(KEY_CENTER_CONFIG_HW_DECODE, true);
    }

    /**
     * The color getters return raw integers as the server sent them, with a default of 0; nothing
     * here maps them to named formats.
     */
    public static int  getDecodeColor(){
        return RongRTCSessionManager.getInstance().getInt(KEY_CENTER_CONFIG_DECODE_COLOR, 0);
    }

    public static int getEncodeColor(){
        return RongRTCSessionManager.getInstance().getInt(KEY_CENTER_CONFIG_ENCODER_COLOR, 0);
    }

    public static int getHardWareEncoderFrameRate(){
        return RongRTCSessionManager.getInstance().getInt(KEY_CENTER_CONFIG_HW_ENCODER_FRAME_RATE, 30);
    }

    public static int getHardWareEncoderKeyFrameInterval(){
        return RongRTCSessionManager.getInstance().getInt(KEY_CENTER_CONFIG_HW_ENCODER_KEY_FRAME_INTERVAL, 100);
    }

    /**
     * The stored string must be the name of a VideoBitrateMode constant, which saveConfig produces
     * by storing name(). A string that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    public static RCRTCParamsType.VideoBitrateMode getEnCodeBitRateMode(){
        return RCRTCParamsType.VideoBitrateMode.valueOf(RongRTCSessionManager.getInstance().getString(KEY_CENTER_CONFIG_ENCODE_BITRATE_MODE,
                RCRTCParamsType.VideoBitrateMode.CBR.name()));
    }

    public static boolean isUseAudioRecoder(){
        return RongRTCSessionManager.getInstance().getBool(KEY_CENTER_CONFIG_USE_AUDIO_RECORDER, true);
    }

    /**
     * The default is the platform's VOICE_COMMUNICATION source constant; a stored value is
     * returned without checking that it is a valid MediaRecorder source.
     */
    public static int getAudioSource(){
        return RongRTCSessionManager.getInstance().getInt(KEY_CENTER_CONFIG_AUDIO_SOURCE, MediaRecorder.AudioSource.VOICE_COMMUNICATION);
    }

    /**
     * Unlike the other enum getters, this one reads the raw JSON string that saveConfig stored, so
     * that string must exactly match an AudioCodecType constant name (case-sensitive) for valueOf
     * to succeed.
     */
    public static RCRTCParamsType.AudioCodecType getAudioCodecType(){
        return RCRTCParamsType.AudioCodecType.valueOf(
                RongRTCSessionManager.getInstance().getString(KEY_CENTER_CONFIG_AUDIO_CODEC_TYPE, RCRTCParamsType.AudioCodecType.OPUS.name()));
    }

    /**
     * Reads the constant name that saveConfig derived from the server's integer code, defaulting
     * to AEC_MODE2.
     */
    public static RCRTCParamsType.AECMode getEchoCancel(){
        return RCRTCParamsType.AECMode.valueOf(
                RongRTCSessionManager.getInstance().getString(KEY_CENTER_CONFIG_ECHOCANCEL, RCRTCParamsType.AECMode.AEC_MODE2.name()));
    }
    public static boolean  isEchoCancelFilterEnable(){
        return RongRTCSessionManager.getInstance().getBool(KEY_CENTER_CONFIG_ECHO_CANCEL_FILTER_ENABLE, false);
    }

    public static boolean isHighPass(){
        return RongRTCSessionManager.getInstance().getBool(KEY_CENTER_CONFIG_HIGH_PASS, true);
    }

    /**
     * Noise suppression mode and level are read back the same way as echo cancel, from names
     * stored by saveConfig.
     */
    public static RCRTCParamsType.NSMode getNoiseSuppression(){
        return RCRTCParamsType.NSMode.valueOf(
                RongRTCSessionManager.getInstance().getString(KEY_CENTER_CONFIG_NOISE_SUPPRESSION, RCRTCParamsType.NSMode.NS_MODE0.name()));
    }
    public static RCRTCParamsType.NSLevel getNoiseSuppressionLevel(){
        return RCRTCParamsType.NSLevel.valueOf(
                RongRTCSessionManager.getInstance().getString(KEY_CENTER_CONFIG_NOISE_SUPPRESSION_LEVEL, RCRTCParamsType.NSLevel.NS_MODERATE.name()));
    }

    public static boolean isPreAmplifier(){
        return RongRTCSessionManager.getInstance().getBool(KEY_CENTER_CONFIG_PRE_AMPLIFIER, true);
    }

    /**
     * Read as a float, so a server value sent as a double has already lost precision when
     * saveConfig narrowed it.
     */
    public static float getPreAmplifierLevel(){
        return RongRTCSessionManager.getInstance().getFloat(KEY_CENTER_CONFIG_PRE_AMPLIFIER_LEVEL, 1.0f);
    }


    /**
     * Parses value as a JSON object and copies each recognised key that is present and not JSON
     * null. Absent keys leave the stored entry untouched, so earlier settings persist across
     * calls. Keys are written one at a time in source order, so a JSONException part way through,
     * such as a field of the wrong type, stops the remaining keys but keeps those already written.
     * Text that is not a JSON object throws at construction, and then nothing is stored.
     */
    public static void saveConfig(RongRTCSessionManager sessionManager,String value){
        try {
            JSONObject jsonObject = new JSONObject(value);
            // isNull is true both for a missing key and for an explicit JSON null, so either one
            // skips the write. getInt uses org.json coercion: 30.7 becomes 30 and the string "30"
            // is accepted, while a non-numeric string throws.
            if(!jsonObject.isNull(KEY_CENTER_CONFIG_MINRATE)){
                sessionManager.putInt(KEY_CENTER_CONFIG_MINRATE, jsonObject.getInt(KEY_CENTER_CONFIG_MINRATE));
            }
            if(!jsonObject.isNull(KEY_CENTER_CONFIG_MAXRATE)){
                sessionManager.putInt(KEY_CENTER_CONFIG_MAXRATE,jsonObject.getInt(KEY_CENTER_CONFIG_MAXRATE));
            }

            // Video width, height and frame rate are stored as plain integers under their own
            // keys, with no range or consistency check between them.
            if(!jsonObject.isNull(KEY_CENTER_CONFIG_VIDEO_WIDTH)){
                sessionManager.putInt(KEY_CENTER_CONFIG_VIDEO_WIDTH,jsonObject.getInt(KEY_CENTER_CONFIG_VIDEO_WIDTH));
            }

            if(!jsonObject.isNull(KEY_CENTER_CONFIG_VIDEO_HEIGHT)){
                sessionManager.putInt(KEY_CENTER_CONFIG_VIDEO_HEIGHT,jsonObject.getInt(KEY_CENTER_CONFIG_VIDEO_HEIGHT));
            }

            if(!jsonObject.isNull(KEY_CENTER_CONFIG_VIDEO_FPS)){
                sessionManager.putInt(KEY_CENTER_CONFIG_VIDEO_FPS,jsonObject.getInt(KEY_CENTER_CONFIG_VIDEO_FPS));
            }

            if(!jsonObject.isNull(KEY_CENTER_CONFIG_SAMPLE_RATE)){
                sessionManager.putInt(KEY_CENTER_CONFIG_SAMPLE_RATE, jsonObject.getInt(KEY_CENTER_CONFIG_SAMPLE_RATE));
            }

            if(!jsonObject.isNull(KEY_CENTER_CONFIG_AUDIO_BIT_RATE)){
                sessionManager.putInt(KEY_CENTER_CONFIG_AUDIO_BIT_RATE, jsonObject.getInt(KEY_CENTER_CONFIG_AUDIO_BIT_RATE));
            }

            if(!jsonObject.isNull(KEY_CENTER_CONFIG_AGC_CONTROL)){
                // getBoolean accepts a JSON boolean or the strings "true" and "false" in any case;
                // a number such as 1 throws and ends the save.
                sessionManager.putBool(KEY_CENTER_CONFIG_AGC_CONTROL, jsonObject.getBoolean(KEY_CENTER_CONFIG_AGC_CONTROL));
            }

            if(!jsonObject.isNull(KEY_CENTER_CONFIG_AGC_TDBOV)){
                sessionManager.putInt(KEY_CENTER_CONFIG_AGC_TDBOV,jsonObject.getInt(KEY_CENTER_CONFIG_AGC_TDBOV));
            }

            if(!jsonObject.isNull(KEY_CENTER_CONFIG_AGC_COMPRESSION)){
                sessionManager.putInt(KEY_CENTER_CONFIG_AGC_COMPRESSION,jsonObject.getInt(KEY_CENTER_CONFIG_AGC_COMPRESSION));
            }


            if(!jsonObject.isNull(KEY_CENTER_CONFIG_PRE_AMPLIFIER)){
                sessionManager.putBool(KEY_CENTER_CONFIG_PRE_AMPLIFIER, jsonObject.getBoolean(KEY_CENTER_CONFIG_PRE_AMPLIFIER));
            }

            if(!jsonObject.isNull(KEY_CENTER_CONFIG_PRE_AMPLIFIER_LEVEL)){
                // The double is narrowed to float because getPreAmplifierLevel reads it back with
                // getFloat; a value of 1.5 is stored as 1.5f.
                sessionManager.putFloat(KEY_CENTER_CONFIG_PRE_AMPLIFIER_LEVEL, (float) jsonObject.getDouble(KEY_CENTER_CONFIG_PRE_AMPLIFIER_LEVEL));
            }

            // The server sends an integer code. parseValue maps it to an AECMode constant and only
            // that constant's name is stored, which is the form getEchoCancel expects for valueOf.
            if(!jsonObject.isNull(KEY_CENTER_CONFIG_ECHOCANCEL)){
                sessionManager.putString(KEY_CENTER_CONFIG_ECHOCANCEL,
                        RCRTCParamsType.AECMode.parseValue(jsonObject.getInt(KEY_CENTER_CONFIG_ECHOCANCEL)).name());
            }

            if(!jsonObject.isNull(KEY_CENTER_CONFIG_HIGH_PASS)){
                sessionManager.putBool(KEY_CENTER_CONFIG_HIGH_PASS, jsonObject.getBoolean(KEY_CENTER_CONFIG_HIGH_PASS));
            }

            if(!jsonObject.isNull(KEY_CENTER_CONFIG_ECHO_CANCEL_FILTER_ENABLE)){
                sessionManager.putBool(KEY_CENTER_CONFIG_ECHO_CANCEL_FILTER_ENABLE, jsonObject.getBoolean(KEY_CENTER_CONFIG_ECHO_CANCEL_FILTER_ENABLE));
            }

            // Uses the same integer-to-name conversion as echoCancel; getNoiseSuppression reads
            // the result back.
            if(!jsonObject.isNull(KEY_CENTER_CONFIG_NOISE_SUPPRESSION)){
                sessionManager.putString(KEY_CENTER_CONFIG_NOISE_SUPPRESSION,
                        RCRTCParamsType.NSMode.parseValue(jsonObject.getInt(KEY_CENTER_CONFIG_NOISE_SUPPRESSION)).name());
            }

            // The level code is also stored as an NSLevel constant name, which is what
            // getNoiseSuppressionLevel parses.
            if(!jsonObject.isNull(KEY_CENTER_CONFIG_NOISE_SUPPRESSION_LEVEL)){
                sessionManager.putString(KEY_CENTER_CONFIG_NOISE_SUPPRESSION_LEVEL,
                        RCRTCParamsType.NSLevel.parseValue(jsonObject.getInt(KEY_CENTER_CONFIG_NOISE_SUPPRESSION_LEVEL)).name());
            }

            if(!jsonObject.isNull(KEY_CENTER_CONFIG_STEREO_ENABLE)){
                sessionManager.putBool(KEY_CENTER_CONFIG_STEREO_ENABLE, jsonObject.getBoolean(KEY_CENTER_CONFIG_STEREO_ENABLE));
            }

            if(!jsonObject.isNull(KEY_CENTER_CONFIG_TEXTURE_ENABLE)){
                sessionManager.putBool(KEY_CENTER_CONFIG_TEXTURE_ENABLE, jsonObject.getBoolean(KEY_CENTER_CONFIG_TEXTURE_ENABLE));
            }

            if(!jsonObject.isNull(KEY_CENTER_CONFIG_HIGHT_PROFILE)){
                sessionManager.putBool(KEY_CENTER_CONFIG_HIGHT_PROFILE, jsonObject.getBoolean(KEY_CENTER_CONFIG_HIGHT_PROFILE));
            }

            if(!jsonObject.isNull(KEY_CENTER_CONFIG_HW_ENCODE)){
                sessionManager.putBool(KEY_CENTER_CONFIG_HW_ENCODE, jsonObject.getBoolean(KEY_CENTER_CONFIG_HW_ENCODE));
            }

            if(!jsonObject.isNull(KEY_CENTER_CONFIG_HW_DECODE)){
                sessionManager.putBool(KEY_CENTER_CONFIG_HW_DECODE, jsonObject.getBoolean(KEY_CENTER_CONFIG_HW_DECODE));
            }

            if(!jsonObject.isNull(KEY_CENTER_CONFIG_ENCODER_COLOR)){
                sessionManager.putInt(KEY_CENTER_CONFIG_ENCODER_COLOR, jsonObject.getInt(KEY_CENTER_CONFIG_ENCODER_COLOR));
            }

            if(!jsonObject.isNull(KEY_CENTER_CONFIG_DECODE_COLOR)){
                sessionManager.putInt(KEY_CENTER_CONFIG_DECODE_COLOR, jsonObject.getInt(KEY_CENTER_CONFIG_DECODE_COLOR));
            }

            if(!jsonObject.isNull(KEY_CENTER_CONFIG_HW_ENCODER_FRAME_RATE)){
                sessionManager.putInt(KEY_CENTER_CONFIG_HW_ENCODER_FRAME_RATE, jsonObject.getInt(KEY_CENTER_CONFIG_HW_ENCODER_FRAME_RATE));
            }

            if(!jsonObject.isNull(KEY_CENTER_CONFIG_HW_ENCODER_KEY_FRAME_INTERVAL)){
                sessionManager.putInt(KEY_CENTER_CONFIG_HW_ENCODER_KEY_FRAME_INTERVAL, jsonObject.getInt(KEY_CENTER_CONFIG_HW_ENCODER_KEY_FRAME_INTERVAL));
            }

            // VideoBitrateMode.valueOf is called with an int here, so this is the enum's own
            // integer lookup and not the built-in name lookup. The resulting name is what
            // getEnCodeBitRateMode parses.
            if(!jsonObject.isNull(KEY_CENTER_CONFIG_ENCODE_BITRATE_MODE)){
                sessionManager.putString(KEY_CENTER_CONFIG_ENCODE_BITRATE_MODE,
                        RCRTCParamsType.VideoBitrateMode.valueOf(jsonObject.getInt(KEY_CENTER_CONFIG_ENCODE_BITRATE_MODE)).name());
            }

            if(!jsonObject.isNull(KEY_CENTER_CONFIG_USE_AUDIO_RECORDER)){
                sessionManager.putBool(KEY_CENTER_CONFIG_USE_AUDIO_RECORDER, jsonObject.getBoolean(KEY_CENTER_CONFIG_USE_AUDIO_RECORDER));
            }

            if(!jsonObject.isNull(KEY_CENTER_CONFIG_AUDIO_SOURCE)){
                sessionManager.putInt(KEY_CENTER_CONFIG_AUDIO_SOURCE, jsonObject.getInt(KEY_CENTER_CONFIG_AUDIO_SOURCE));
            }

            // Stored verbatim with no code-to-name mapping, so the server must send the
            // AudioCodecType constant name itself; getString also turns a JSON number into its
            // text form.
            if(!jsonObject.isNull(KEY_CENTER_CONFIG_AUDIO_CODEC_TYPE)){
                sessionManager.putString(KEY_CENTER_CONFIG_AUDIO_CODEC_TYPE, jsonObject.getString(KEY_CENTER_CONFIG_AUDIO_CODEC_TYPE));
            }

        } catch (JSONException e) {
            // Only JSONException is caught. It is logged and the method returns normally, so
            // callers get no signal that some keys were skipped.
            e.printStackTrace();
            Log.e(TAG, "valueFromJson: "+e.toString() );
        }
    }
}

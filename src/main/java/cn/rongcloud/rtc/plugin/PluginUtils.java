/*
 * Creates optional plug-in objects from fixed class names by reflection, so the SDK runs with or
 * without them. Every failure is logged and comes back as null.
 */
package cn.rongcloud.rtc.plugin;

import cn.rongcloud.rtc.plugin.player.IPlayer;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RCConsts;

import java.lang.reflect.Method;

/**
 * Loads the optional plug-ins by class name. A plug-in that is not on the class path gives null.
 */
public class PluginUtils {
    private static final String TAG = "PluginUtils";
    public static final String FACE_BEAUTY_CLASS_NAME = "cn.rongcloud.rtc.plugin.beauty.FaceBeautifierPluginImpl";
    public static final String VOICE_BEAUTY_CLASS_NAME = "cn.rongcloud.rtc.plugin.beauty.VoiceBeautifierPluginImpl";

    private PluginUtils() {
    }

    public static FaceBeautifierPlugin loadFaceBeautyPlugin() {
        return load(FACE_BEAUTY_CLASS_NAME, FaceBeautifierPlugin.class);
    }

    public static VoiceBeautifierPlugin loadVoiceBeautyPlugin() {
        return load(VOICE_BEAUTY_CLASS_NAME, VoiceBeautifierPlugin.class);
    }

    /**
     * Tries the player engine first, then the network player.
     */
    public static IPlayer loadPlayerPlugin() {
        // Falls back to the network player only when the first class is absent or fails to load.
        IPlayer player = load(RCConsts.PLAYER_CLASS_NAME, IPlayer.class);
        if (player == null) {
            player = load(RCConsts.NET_PLAYER_CLASS_NAME, IPlayer.class);
        }
        return player;
    }

    /**
     * Uses a public no-argument constructor, or else a static getInstance().
     */
    private static <T> T load(String className, Class<T> type) {
        Class<?> clazz;
        try {
            // LinkageError also covers a class that is present but whose dependencies or static
            // setup fail.
            clazz = Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            FinLog.d(TAG, "plugin not found: " + className);
            return null;
        }
        // Checked before any instance is created, so a class of the wrong type is never
        // constructed.
        if (!type.isAssignableFrom(clazz)) {
            FinLog.e(TAG, className + " is not a " + type.getName());
            return null;
        }
        try {
            Object instance;
            try {
                // getConstructor finds only a public no-argument constructor. Otherwise the public
                // getInstance is tried, and it must be static because it is invoked with no
                // target.
                instance = clazz.getConstructor().newInstance();
            } catch (NoSuchMethodException e) {
                Method getInstance = clazz.getMethod("getInstance");
                instance = getInstance.invoke(null);
            }
            // A getInstance result of the wrong type fails here and is caught below; a null result
            // passes through as null.
            return type.cast(instance);
        } catch (Exception | LinkageError e) {
            FinLog.e(TAG, "failed to load plugin " + className + ": " + e);
            return null;
        }
    }
}

// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core.rongRTC;

public class DevicesUtils {
    public enum AudioPlayMode {
        MUSIC,
        SPEECH
    }

    private static volatile AudioPlayMode playMode = AudioPlayMode.SPEECH;

    public static void setPlayMode(AudioPlayMode mode) {
        playMode = mode;
    }

    public static AudioPlayMode getPlayMode() {
        return playMode;
    }
}

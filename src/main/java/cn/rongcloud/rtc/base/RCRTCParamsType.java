/*
 * Groups the enums for RTC session parameters: video frame rate and resolution, kick reasons,
 * audio quality, scenario and codec, echo-cancellation and noise-suppression modes, and video
 * bitrate mode. Several of them map integers back to constants. The frame rate and resolution
 * lookups pick the nearest match, and the others pick an exact match with a fixed fallback. As a
 * result, only getVideoResolution can return null.
 */
package cn.rongcloud.rtc.base;

public class RCRTCParamsType {

    public enum RCRTCVideoFps {
        Fps_10(10),
        Fps_15(15),
        Fps_24(24),
        Fps_30(30);

        private final int fps;

        RCRTCVideoFps(int fps) {
            this.fps = fps;
        }

        public int getFps() {
            return fps;
        }

        public static RCRTCVideoFps parseVideoFps(int fps) {
            // Starts at Fps_10 and replaces it only on a strictly smaller distance, so ties keep
            // the lower rate. For example, 20 is 5 from 15 and 4 from 24, giving Fps_24; 27 is 3
            // from both 24 and 30, giving Fps_24. Anything above 30 gives Fps_30.
            RCRTCVideoFps result = Fps_10;
            for (RCRTCVideoFps value : values()) {
                if (Math.abs(value.fps - fps) < Math.abs(result.fps - fps)) {
                    result = value;
                }
            }
            return result;
        }
    }

    public enum RCRTCVideoResolution {
        /**
         * The arguments are width, height, minimum bitrate and maximum bitrate, with the first
         * dimension never larger than the second. Declaration order sets the search order below
         * and decides ties in parseVideoResolution.
         */
        RESOLUTION_144_176(144, 176, 60, 150),
        RESOLUTION_144_256(144, 256, 80, 240),
        RESOLUTION_180_180(180, 180, 80, 200),
        RESOLUTION_180_240(180, 240, 120, 280),
        RESOLUTION_180_320(180, 320, 120, 280),
        RESOLUTION_240_240(240, 240, 120, 280),
        RESOLUTION_240_320(240, 320, 120, 400),
        RESOLUTION_360_360(360, 360, 150, 480),
        RESOLUTION_360_480(360, 480, 180, 640),
        RESOLUTION_360_640(360, 640, 200, 800),
        RESOLUTION_480_480(480, 480, 200, 800),
        RESOLUTION_480_640(480, 640, 200, 1000),
        RESOLUTION_480_720(480, 720, 200, 1000),
        RESOLUTION_480_848(480, 848, 200, 1000),
        RESOLUTION_720_960(720, 960, 250, 2000),
        RESOLUTION_720_1280(720, 1280, 250, 2200),
        RESOLUTION_1080_1920(1080, 1920, 400, 4000);

        private final int width;
        private final int height;
        private final int minBitRate;
        private final int maxBitRate;

        RCRTCVideoResolution(int width, int height, int minBitRate, int maxBitRate) {
            this.width = width;
            this.height = height;
            this.minBitRate = minBitRate;
            this.maxBitRate = maxBitRate;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getMinBitRate() {
            return minBitRate;
        }

        public int getMaxBitRate() {
            return maxBitRate;
        }

        public String getLabel() {
            // For example, RESOLUTION_360_640 gives "360x640".
            return width + "x" + height;
        }

        public static RCRTCVideoResolution getVideoResolution(int width, int height) {
            for (RCRTCVideoResolution value : values()) {
                // Accepts either orientation, so (640, 360) and (360, 640) both return
                // RESOLUTION_360_640; a size not in the table returns null.
                if ((value.width == width && value.height == height)
                        || (value.width == height && value.height == width)) {
                    return value;
                }
            }
            return null;
        }

        public static RCRTCVideoResolution parseVideoResolution(int min, int max) {
            // Without an exact match, the constant nearest in pixel area wins, with areas computed
            // as long to avoid int overflow. For example, (300, 500) has area 150000, which is
            // 20400 from 360x360 and 22800 from 360x480, giving RESOLUTION_360_360.
            RCRTCVideoResolution result = RESOLUTION_144_176;
            long target = (long) min * max;
            for (RCRTCVideoResolution value : values()) {
                // Only the (min, max) order matches exactly here. A swapped (640, 360) still gives
                // RESOLUTION_360_640 by area: it ties with 480x480 at 230400, and the earlier
                // constant is kept.
                if (value.width == min && value.height == max) {
                    return value;
                }
                if (Math.abs((long) value.width * value.height - target)
                        < Math.abs((long) result.width * result.height - target)) {
                    result = value;
                }
            }
            return result;
        }
    }

    /**
     * These constants carry no explicit values, so their ordinals follow declaration order and
     * change if it is reordered.
     */
    public enum RCRTCKickedReason {
        SERVER,
        IM_DISCONNECTED,
        IM_LOGOUT,
        OTHER_CLIENT_LOGIN
    }

    public enum AudioQuality {
        /**
         * Each level doubles the bitrate of the one before it: 32, 64, 128.
         */
        SPEECH(32),
        MUSIC(64),
        MUSIC_HIGH(128);

        private final int bitrate;

        AudioQuality(int bitrate) {
            this.bitrate = bitrate;
        }

        public int getBitrate() {
            return bitrate;
        }
    }

    public enum AudioScenario {
        DEFAULT(0),
        MUSIC_CHATROOM(1),
        MUSIC_CLASSROOM(2);

        private final int value;

        AudioScenario(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AudioCodecType {
        OPUS,
        PCMU
    }

    public enum AECMode {
        AEC_MODE0(0),
        AEC_MODE1(1),
        AEC_MODE2(2);

        private final int value;

        AECMode(int value) {
            this.value = value;
        }

        /**
         * Exact match on value; anything else, such as 5 or -1, gives AEC_MODE2.
         */
        public static AECMode parseValue(int value) {
            for (AECMode mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return AEC_MODE2;
        }
    }

    public enum NSMode {
        NS_MODE0(0),
        NS_MODE1(1),
        NS_MODE2(2),
        NS_MODE3(3);

        private final int value;

        NSMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values, such as 7, fall back to NS_MODE0.
         */
        public static NSMode parseValue(int value) {
            for (NSMode mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return NS_MODE0;
        }
    }

    public enum NSLevel {
        NS_LOW(0),
        NS_MODERATE(1),
        NS_HIGH(2),
        NS_VERYHIGH(3);

        private final int value;

        NSLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values fall back to NS_MODERATE rather than the lowest level; for example, -1
         * gives NS_MODERATE.
         */
        public static NSLevel parseValue(int value) {
            for (NSLevel level : values()) {
                if (level.value == value) {
                    return level;
                }
            }
            return NS_MODERATE;
        }
    }

    public enum VideoBitrateMode {
        CQ(0),
        VBR(1),
        CBR(2);

        private final int value;

        VideoBitrateMode(int value) {
            this.value = value;
        }

        /**
         * Taking an int lets this overload sit beside the enum's built-in valueOf(String); unknown
         * values, such as 3, give CBR.
         */
        public static VideoBitrateMode valueOf(int value) {
            for (VideoBitrateMode mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return CBR;
        }
    }
}

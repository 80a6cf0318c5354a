/*
 * Holds the settings for a mixed stream. These are a layout mode, the output media (video layouts
 * for normal and tiny sizes, a render-mode extension, an audio bitrate and CDN push URLs) and
 * custom per-stream video rectangles and audio picks. Setters only store values and nothing is
 * validated. Boxed fields stay null until set, so an unset width or bitrate can be told apart from
 * zero.
 */
package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.base.RCRTCStream;

import java.util.List;

public class RCRTCMixConfig {

    /**
     * Starts at 2 and has no setter, so every instance carries the same value.
     */
    private int version = 2;
    /**
     * Holds the chosen MixLayoutMode's int; for example, ADAPTIVE is stored as 3. Passing null to
     * setLayoutMode sets it back to null.
     */
    private Integer mode;
    private Boolean customMode;
    private MediaConfig output;
    private CustomLayoutList input;

    public RCRTCMixConfig() {
    }

    /**
     * This constructor is the only way to fill MediaConfig.cdn, because MediaConfig has no setter
     * for it.
     */
    public RCRTCMixConfig(List<MediaConfig.CDNPushUrl> cdnPushUrls) {
        output = new MediaConfig();
        output.cdn = cdnPushUrls;
    }

    public void setLayoutMode(MixLayoutMode layoutMode) {
        mode = layoutMode == null ? null : layoutMode.getValue();
    }

    /**
     * Replaces the whole output, so URLs given to the list constructor are dropped, and a
     * MediaConfig built elsewhere cannot hold any.
     */
    public void setMediaConfig(MediaConfig mediaConfig) {
        output = mediaConfig;
    }

    public void setCustomMode(boolean customMode) {
        this.customMode = customMode;
    }

    /**
     * The video and audio lists share one lazily created CustomLayoutList, so setting either one
     * keeps the other, whichever is called first.
     */
    public void setCustomLayouts(List<CustomLayoutList.CustomLayout> customLayouts) {
        if (input == null) {
            input = new CustomLayoutList();
        }
        input.video = customLayouts;
    }

    public void setCustomMixAudio(List<CustomLayoutList.CustomMixAudio> customMixAudios) {
        if (input == null) {
            input = new CustomLayoutList();
        }
        input.audio = customMixAudios;
    }

    public enum MixLayoutMode {
        CUSTOM(1),
        SUSPENSION(2),
        ADAPTIVE(3);

        private final int value;

        MixLayoutMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class MediaConfig {
        private VideoConfig video;
        private AudioConfig audio;
        private List<CDNPushUrl> cdn;

        public MediaConfig() {
        }

        public void setVideoConfig(VideoConfig videoConfig) {
            video = videoConfig;
        }

        public void setAudioConfig(AudioConfig audioConfig) {
            audio = audioConfig;
        }

        public static class VideoConfig {
            /**
             * normal and tiny are set separately. Passing one VideoLayout object to both makes
             * later changes to it show in both.
             */
            private VideoLayout normal;
            private VideoLayout tiny;
            private VideoExtend exparams;

            public VideoConfig() {
            }

            public void setVideoLayout(VideoLayout videoLayout) {
                normal = videoLayout;
            }

            public void setTinyVideoLayout(VideoLayout videoLayout) {
                tiny = videoLayout;
            }

            public void setExtend(VideoExtend extend) {
                exparams = extend;
            }

            public static class VideoLayout {
                private Integer width;
                private Integer height;
                private Integer fps;
                private Integer bitrate;

                public VideoLayout() {
                }

                public void setWidth(int width) {
                    this.width = width;
                }

                public void setHeight(int height) {
                    this.height = height;
                }

                public void setFps(int fps) {
                    this.fps = fps;
                }

                public void setBitrate(int bitrate) {
                    this.bitrate = bitrate;
                }
            }

            public static class VideoExtend {
                private int renderMode;

                public VideoExtend(int renderMode) {
                    this.renderMode = renderMode;
                }
            }
        }

        public static class AudioConfig {
            private Integer bitrate;

            public AudioConfig() {
            }

            public AudioConfig(int bitrate) {
                this.bitrate = bitrate;
            }

            public void setBitrate(int bitrate) {
                this.bitrate = bitrate;
            }
        }

        public static class CDNPushUrl {
            private String pushUrl;

            public CDNPushUrl(String pushUrl) {
                this.pushUrl = pushUrl;
            }
        }
    }

    public static class CustomLayoutList {
        private List<CustomLayout> video;
        private List<CustomMixAudio> audio;

        public static class CustomLayout {
            private String userId;
            private String streamId;
            private int x;
            private int y;
            private int width;
            private int height;

            public CustomLayout(String userId, RCRTCStream stream, int x, int y, int width, int height) {
                this.userId = userId;
                // Only the stream id is kept, read once here. A null stream throws
                // NullPointerException.
                this.streamId = stream.getStreamId();
                this.x = x;
                this.y = y;
                this.width = width;
                this.height = height;
            }
        }

        public static class CustomMixAudio {
            private String streamId;

            public CustomMixAudio() {
            }

            public void setAudioStream(RCRTCStream stream) {
                // A null stream leaves the id null instead of throwing, unlike CustomLayout.
                streamId = stream == null ? null : stream.getStreamId();
            }
        }
    }
}

/*
 * Holds one video stream's bit-rate limits, frame rate and resolution, and is built only through
 * the nested Builder because the config's own setters are private. The Builder treats -1 as "not
 * set" for the rates and null as "not set" for the enums. build fills any unset rate from a
 * resolution's bit rates. Once returned, the config exposes its values only through getters and
 * formatLogString.
 */
package cn.rongcloud.rtc.center.config;

import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCParamsType;

public class RCVideoConfigImpl implements RCRTCVideoStreamConfig {

    /**
     * build always assigns both rates, either from the builder or from a resolution's bit rates,
     * so these initial -1 values do not survive into a built config.
     */
    private int maxRate = -1;
    private int minRate = -1;
    /**
     * These defaults are used when the builder leaves fps or resolution null; the default
     * resolution also supplies the fallback bit rates in build.
     */
    private RCRTCParamsType.RCRTCVideoFps videoFps = RCRTCParamsType.RCRTCVideoFps.Fps_15;
    private RCRTCParamsType.RCRTCVideoResolution videoResolution = RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_480_640;

    private void setMaxRate(int maxRate) {
        this.maxRate = maxRate;
    }

    private void setMinRate(int minRate) {
        this.minRate = minRate;
    }

    private void setVideoFps(RCRTCParamsType.RCRTCVideoFps videoFps) {
        this.videoFps = videoFps;
    }

    private void setVideoResolution(RCRTCParamsType.RCRTCVideoResolution videoResolution) {
        this.videoResolution = videoResolution;
    }

    /**
     * Uses getFps and getLabel for the log text, not the enum constant names.
     */
    public String formatLogString() {
        return "{"
                + "maxRate=" + maxRate
                + ", minRate=" + minRate
                + ", videoFps=" + videoFps.getFps()
                + ", videoResolution=" + videoResolution.getLabel()
                + '}';
    }

    @Override
    public int getMaxRate() {
        return maxRate;
    }

    @Override
    public int getMinRate() {
        return minRate;
    }

    @Override
    public RCRTCParamsType.RCRTCVideoFps getVideoFps() {
        return videoFps;
    }

    @Override
    public RCRTCParamsType.RCRTCVideoResolution getVideoResolution() {
        return videoResolution;
    }


    public static class Builder extends RCRTCVideoStreamConfig.Builder {
        /**
         * Passing -1 to setMaxRate or setMinRate cannot be told apart from never calling them, so
         * -1 cannot be requested as a real rate.
         */
        private int maxRate = -1;
        private int minRate = -1;
        private RCRTCParamsType.RCRTCVideoFps videoFps;
        private RCRTCParamsType.RCRTCVideoResolution videoResolution;

        @Override
        public RCRTCVideoStreamConfig build() {
            // Example: setMaxRate(1200) with no resolution set gives maxRate 1200, fps Fps_15,
            // resolution RESOLUTION_480_640, and a minRate taken from
            // RESOLUTION_480_640.getMinBitRate().
            RCVideoConfigImpl rcVideoConfig = new RCVideoConfigImpl();
            if (maxRate != -1) {
                rcVideoConfig.setMaxRate(maxRate);
            }

            if (minRate != -1) {
                rcVideoConfig.setMinRate(minRate);
            }

            if (videoFps != null) {
                rcVideoConfig.setVideoFps(videoFps);
            }

            // Rates left unset fall back to the chosen (or default) resolution's bit rates
            if (videoResolution != null) {
                rcVideoConfig.setVideoResolution(videoResolution);
                if (maxRate == -1) {
                    rcVideoConfig.setMaxRate(videoResolution.getMaxBitRate());
                }
                if (minRate == -1) {
                    rcVideoConfig.setMinRate(videoResolution.getMinBitRate());
                }
            } else {
                // No resolution was chosen, so the config's default resolution supplies the
                // fallback rates.
                if (maxRate == -1) {
                    rcVideoConfig.setMaxRate(rcVideoConfig.getVideoResolution().getMaxBitRate());
                }
                if (minRate == -1) {
                    rcVideoConfig.setMinRate(rcVideoConfig.getVideoResolution().getMinBitRate());
                }
            }

            return rcVideoConfig;
        }

        @Override
        public RCRTCVideoStreamConfig.Builder setMaxRate(int maxRate) {
            this.maxRate = maxRate;
            return this;
        }

        @Override
        public RCRTCVideoStreamConfig.Builder setMinRate(int minRate) {
            this.minRate = minRate;
            return this;
        }

        @Override
        public RCRTCVideoStreamConfig.Builder setVideoFps(RCRTCParamsType.RCRTCVideoFps videoFps) {
            this.videoFps = videoFps;
            return this;
        }

        @Override
        public RCRTCVideoStreamConfig.Builder setVideoResolution(RCRTCParamsType.RCRTCVideoResolution videoResolution) {
            this.videoResolution = videoResolution;
            return this;
        }
    }

}

/*
 * Builds the engine settings. The builder fills a single RCRTCConfigImpl and build returns that
 * same object, so calling build twice yields one shared instance, and later setter calls change
 * configs that were already built.
 */
package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;

/**
 * Engine settings passed to init. Values not set here come from the server configuration.
 */
public abstract class RCRTCConfig {

    public static class Builder {
        private final RCRTCConfigImpl config = new RCRTCConfigImpl();

        private Builder() {
        }

        public static Builder create() {
            return new Builder();
        }

        public Builder enableAutoReconnect(boolean enable) {
            config.setAutoReconnect(enable);
            return this;
        }

        public RCRTCConfig build() {
            return config;
        }
    }
}

// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

public class OesToRgbFilter {
    private int width;
    private int height;
    private boolean initialized;

    public void init() {
        initialized = true;
    }

    public void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int drawTexture(int oesTextureId, float[] matrix) {
        return initialized && width > 0 && height > 0 ? oesTextureId : -1;
    }

    public void destroy() {
        initialized = false;
    }
}

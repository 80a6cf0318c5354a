// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

public class AudioSource {
    private volatile MediaConstraints options;

    AudioSource(MediaConstraints options) {
        this.options = options;
    }

    public void updateOptions(MediaConstraints options) {
        this.options = options;
    }

    /**
     * Empty here; the library's dispose frees the native source.
     */
    public void dispose() {
    }
}

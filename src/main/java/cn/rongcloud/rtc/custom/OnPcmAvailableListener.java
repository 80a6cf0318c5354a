/*
 * Receives PCM byte buffers with their presentation time, with one call between loops and a final
 * one at the end.
 */
package cn.rongcloud.rtc.custom;

public interface OnPcmAvailableListener {
    void onPcm(byte[] pcm, long presentationTimeUs);

    /**
     * Called once after the last loop, also after an error or stop().
     */
    void onPcmEnd();

    /**
     * Called after each loop that is followed by another one.
     */
    void onOneLoopEnd();
}

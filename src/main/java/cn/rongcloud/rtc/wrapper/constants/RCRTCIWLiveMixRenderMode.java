/*
 * Live mix render choices; toVideoRenderMode sends WHOLE as 2, CROP as 1.
 */
package cn.rongcloud.rtc.wrapper.constants;

public enum RCRTCIWLiveMixRenderMode {
    CROP,
    WHOLE
}

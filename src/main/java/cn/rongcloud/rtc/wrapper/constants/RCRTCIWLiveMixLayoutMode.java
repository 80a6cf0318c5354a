/*
 * Live mix layout choices; toMixLayoutMode maps unlisted values to SUSPENSION.
 */
package cn.rongcloud.rtc.wrapper.constants;

public enum RCRTCIWLiveMixLayoutMode {
    CUSTOM,
    SUSPENSION,
    ADAPTIVE
}

/*
 * Kinds of render view: a normal one or a Flutter one.
 */
package cn.rongcloud.rtc.wrapper.constants;

public enum RCRTCIWViewType {
    NORMAL,
    FLUTTER
}

/*
 * Audio setup type; as shown it carries no settings.
 */
package cn.rongcloud.rtc.wrapper.setup;

public class RCRTCIWAudioSetup {
}

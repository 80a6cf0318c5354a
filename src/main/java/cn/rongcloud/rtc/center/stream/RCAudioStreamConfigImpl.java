/*
 * Holds the audio processing settings of a stream as an immutable value. All fields are final and
 * set once by the constructor, and each getter returns its field unchanged. No argument is checked
 * or clamped, so any range rules must be enforced before construction. Several booleans and ints
 * sit next to each other in the constructor's parameter list, so swapping two of them still
 * compiles and silently exchanges their meanings.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCAudioStreamConfig;
import cn.rongcloud.rtc.base.RCRTCParamsType;

public class RCAudioStreamConfigImpl extends RCRTCAudioStreamConfig {

    private final RCRTCParamsType.AudioScenario audioEFCTMode;
    private final boolean highPassFilters;
    private final RCRTCParamsType.AECMode echoCancel;
    private final boolean echoFilter;
    private final RCRTCParamsType.NSMode noiseSuppression;
    private final RCRTCParamsType.NSLevel noiseSuppressionLevel;
    private final boolean agcControl;
    /**
     * Stored as given: a negative or out-of-range target is not rejected here.
     */
    private final int agcTargetdbov;
    private final int agcCompression;
    private final boolean preAmplifier;
    /**
     * The level is kept only as a value; whether it is applied is decided by the preAmplifier
     * flag's reader.
     */
    private final float preAmplifierLevel;

    /**
     * Argument order must match the field order exactly; for example, highPassFilters and
     * echoFilter are both booleans and cannot be told apart by type.
     */
    public RCAudioStreamConfigImpl(RCRTCParamsType.AudioScenario audioEFCTMode, boolean highPassFilters,
                                   RCRTCParamsType.AECMode echoCancel, boolean echoFilter,
                                   RCRTCParamsType.NSMode noiseSuppression,
                                   RCRTCParamsType.NSLevel noiseSuppressionLevel, boolean agcControl,
                                   int agcTargetdbov, int agcCompression, boolean preAmplifier,
                                   float preAmplifierLevel) {
        this.audioEFCTMode = audioEFCTMode;
        this.highPassFilters = highPassFilters;
        this.echoCancel = echoCancel;
        this.echoFilter = echoFilter;
        this.noiseSuppression = noiseSuppression;
        this.noiseSuppressionLevel = noiseSuppressionLevel;
        this.agcControl = agcControl;
        this.agcTargetdbov = agcTargetdbov;
        this.agcCompression = agcCompression;
        this.preAmplifier = preAmplifier;
        this.preAmplifierLevel = preAmplifierLevel;
    }

    @Override
    public RCRTCParamsType.AudioScenario getAudioEFCTMode() {
        return audioEFCTMode;
    }

    @Override
    public boolean isHighPassFilters() {
        return highPassFilters;
    }

    @Override
    public RCRTCParamsType.AECMode getEchoCancel() {
        return echoCancel;
    }

    @Override
    public boolean isEchoFilter() {
        return echoFilter;
    }

    @Override
    public RCRTCParamsType.NSMode getNoiseSuppression() {
        return noiseSuppression;
    }

    @Override
    public RCRTCParamsType.NSLevel getNoiseSuppressionLevel() {
        return noiseSuppressionLevel;
    }

    @Override
    public boolean isAGCControl() {
        return agcControl;
    }

    @Override
    public int getAGCTargetdbov() {
        return agcTargetdbov;
    }

    @Override
    public int getAgcCompression() {
        return agcCompression;
    }

    @Override
    public boolean isPreAmplifier() {
        return preAmplifier;
    }

    @Override
    public float getPreAmplifierLevel() {
        return preAmplifierLevel;
    }
}

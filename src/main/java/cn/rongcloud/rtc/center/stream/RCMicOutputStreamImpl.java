/*
 * The engine's default microphone stream, which forwards capture control and audio listeners to an
 * AudioDeviceManager. Every forwarding method checks the manager for null, so a stream built
 * without one keeps only its own state. At construction, an effect manager that also implements
 * OnAudioBufferAvailableListener is registered to receive recorded buffers. resetStream prepares
 * the stream for another room, switchToAudienceResetStream only drops the uri, and release shuts
 * down the device manager and the effect manager.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.IAudioEffectManager;
import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.core.audio.AudioEffectManager;
import cn.rongcloud.rtc.core.audio.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.module.AudioDeviceManager;

/**
 * The engine's default microphone stream. Capture runs through the audio device manager; the
 * listeners registered here get the recorded buffers.
 */
public class RCMicOutputStreamImpl extends RCOutputStreamImpl implements RCRTCMicOutputStream, RCDefaultStream {

    private final AudioDeviceManager audioDeviceManager;
    private final IAudioEffectManager audioEffectManager;
    /**
     * Nothing in this class changes it, so it stays SPEECH unless other code sets it.
     */
    private volatile RCRTCParamsType.AudioQuality audioQuality = RCRTCParamsType.AudioQuality.SPEECH;
    private volatile RCRTCParamsType.AudioScenario audioScenario;

    public RCMicOutputStreamImpl(String userId, AudioDeviceManager audioDeviceManager,
                                 IAudioEffectManager audioEffectManager, RCRTCParamsType.AudioScenario audioScenario) {
        super("RongCloudRTC", RCRTCMediaType.AUDIO, userId);
        this.audioScenario = audioScenario;
        this.audioDeviceManager = audioDeviceManager;
        this.audioEffectManager = audioEffectManager;
        // Registered through the device manager, so effects see each recorded buffer; without a
        // device manager the registration is skipped.
        if (audioEffectManager instanceof OnAudioBufferAvailableListener) {
            registerAudioBufferListener((OnAudioBufferAvailableListener) audioEffectManager);
        }
    }

    @Override
    public RCRTCParamsType.AudioQuality getAudioQuality() {
        return audioQuality;
    }

    public RCRTCParamsType.AudioScenario getAudioScenario() {
        return audioScenario;
    }

    public IAudioEffectManager getAudioEffectManager() {
        return audioEffectManager;
    }

    @Override
    public synchronized void mute(boolean isMute) {
        // The stream's own mute state is updated first, then capture is muted in the device
        // manager.
        super.mute(isMute);
        if (audioDeviceManager != null) {
            audioDeviceManager.muteAudio(isMute);
        }
    }

    /**
     * Does nothing when the stream has no device manager; the same holds for every forwarding
     * method below.
     */
    public void registerAudioBufferListener(OnAudioBufferAvailableListener listener) {
        if (audioDeviceManager != null) {
            audioDeviceManager.registerAudioBufferListener(listener);
        }
    }

    public void unregisterAudioBufferListener(OnAudioBufferAvailableListener listener) {
        if (audioDeviceManager != null) {
            audioDeviceManager.unregisterAudioBufferListener(listener);
        }
    }

    /**
     * Gets each captured buffer before processing; a returned array of the same length replaces it.
     */
    public void setAudioDataListener(IRCRTCAudioDataListener listener) {
        if (audioDeviceManager != null) {
            audioDeviceManager.setAudioDataListener(listener);
        }
    }

    /**
     * Gets each buffer as it is sent, after the effects and the music are mixed in.
     */
    public void setMixedAudioDataListener(IRCRTCAudioDataListener listener) {
        if (audioDeviceManager != null) {
            audioDeviceManager.setMixedAudioDataListener(listener);
        }
    }

    /**
     * RCRoomImpl.setRemoteAudioDataListener reaches the device manager through this method.
     */
    public void setRemoteAudioDataListener(IRCRTCAudioDataListener listener) {
        if (audioDeviceManager != null) {
            audioDeviceManager.setRemoteAudioPCMBufferListener(listener);
        }
    }

    /**
     * Rebuilds the recording input, e.g. after the record audio source changed.
     */
    public void resetAudioInput() {
        if (audioDeviceManager != null) {
            audioDeviceManager.resetAudioInput();
        }
    }

    /**
     * The room was left: the stream forgets its uri and is unmuted for the next room. Recording
     * is not started here.
     */
    @Override
    public void resetStream() {
        setUri(null);
        // Calls super.mute rather than this.mute, so the device manager's muteAudio is skipped;
        // resetData then resets the device manager's own state.
        super.mute(false);
        if (audioDeviceManager != null) {
            audioDeviceManager.resetData();
        }
    }

    /**
     * The user became an audience member: the stream is no longer published.
     */
    public void switchToAudienceResetStream() {
        // Unlike resetStream, this keeps the mute state and leaves the device manager untouched.
        setUri(null);
    }

    @Override
    public void release() {
        // The superclass is released first, then the device manager. The effect manager is
        // released only when it is the concrete AudioEffectManager type.
        super.release();
        if (audioDeviceManager != null) {
            audioDeviceManager.release();
        }
        if (audioEffectManager instanceof AudioEffectManager) {
            ((AudioEffectManager) audioEffectManager).release();
        }
    }
}

/*
 * Manages local audio capture and playback for the engine by building a custom audio device module
 * around a record proxy, a track proxy and three listeners. Captured buffers go first through the
 * pre-listener, which zeroes them when muted, scales the volume and lets an app listener replace
 * the bytes. They then go through the post-listener, which runs the voice beautifier, the
 * registered buffer listeners and a read-only mixed-frame listener. Processing options are built
 * from the current audio stream config as mandatory media constraints and pushed to the track's
 * audio source, or to the engine when there is none. Scenario, echo, reset and device-error paths
 * rebuild the input through changeAudioInput, reusing the same proxies and listeners.
 */
package cn.rongcloud.rtc.module;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.api.stream.RCRTCAudioStreamConfig;
import cn.rongcloud.rtc.base.RCRTCAudioFrame;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCSyncCallBack;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.center.stream.RCAudioStreamConfigImpl;
import cn.rongcloud.rtc.core.AudioSource;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.RongAudioRecord;
import cn.rongcloud.rtc.core.RongAudioTrack;
import cn.rongcloud.rtc.core.audio.AudioDeviceModule;
import cn.rongcloud.rtc.core.audio.CustomAudioDeviceModule;
import cn.rongcloud.rtc.core.audio.EAudioInput;
import cn.rongcloud.rtc.core.audio.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.core.audio.OnAudioDeviceErrorListener;
import cn.rongcloud.rtc.core.rongRTC.DevicesUtils;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.plugin.VoiceBeautifierPlugin;
import cn.rongcloud.rtc.recordcallback.RecordCallBackManger;
import cn.rongcloud.rtc.utils.AudioUtil;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioDeviceManager {
    private static final String TAG = AudioDeviceManager.class.getSimpleName();

    /**
     * Created once in the constructor; later input switches go through changeAudioInput on this
     * same module rather than replacing it.
     */
    private AudioDeviceModule audioDeviceModule;
    /**
     * Read on the audio callback thread by the pre-listener and passed to setMute on every rebuilt
     * input, so a new input keeps the current mute state.
     */
    private boolean isAudioMute;

    /**
     * Record proxy handed to every builder; muteAudio starts and stops it, and switchAudioRecorder
     * changes its audio source.
     */
    private RongAudioRecord rongAudioRecord;
    /**
     * Track proxy shared by every builder; it is recreated after a play-mode change, receives the
     * remote PCM listener, and is set to null by release.
     */
    private RongAudioTrack mRongAudioTrack;
    private AudioManager audioManager;
    //media constraints
    private MediaConstraints audioConstraints;
    private VoiceBeautifierPlugin voiceBeautifierPlugin;
    private boolean isEcho;
    /**
     * Constraint key names; createMediaConstraints adds the ones it uses as mandatory pairs whose
     * values are "true", "false" or numbers taken from audioConfig.
     */
    private static final String AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT = "googEchoCancellation2";
    private static final String AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT = "googDAEchoCancellation";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_TYPING_DETECTION = "googTypingNoiseDetection";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_EXPERIMENTAL_AGC = "googAutoGainControl2";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    private static final String AUDIO_EXPERIMENTAL_NS = "googNoiseSuppression2";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT_LEVEL = "googNoiseSuppressionLevel";
    private static final String AUDIO_STEREO_SWAPPING = "googAudioMirroring";
    private static final String AUDIO_RESIDUAL_ECHO_DETECTOR = "residualEchoDetector";
    private static final String AUDIO_JITTER_BUFFER_ENABLE_RTX_HANDLING = "jitterBufferEnableRtxHandling";
    private static final String AUDIO_JITTER_BUFFER_FAST_ACCELERATE = "jitterBufferFastAccelerate";
    private static final String AUDIO_JITTER_BUFFER_MIN_DELAY_MS = "jitterBufferMinDelayMs";
    private static final String AUDIO_JITTER_BUFFER_MAX_PACKETS = "jitterBufferMaxPackets";
    private static final String AUDIO_PRE_AMPLIFIER = "preAmplifier";
    private static final String AUDIO_PRE_AMPLIFIER_LEVEL = "fixedGainFactor";
    private static final String AUDIO_AGC_TX_AGC_LIMITER = "txAgcLimiter";
    private static final String AUDIO_AGC_TX_AGC_TARGET_DBOV = "txAgcTargetDbov";
    private static final String AUDIO_AGC_TX_AGC_DIGITAL_COMPRESSION_GAIN = "txAgcDigitaCompressionGain";

    /**
     * Multiplied by audioPercent and passed through AudioUtil.linearToLog before samples are
     * scaled; with the default 100 and the music factor 0.8, (int)(100 * 0.8) = 80 is used.
     */
    private static final int DEFAULT_RECORDING_VOLUME = 100;
    private int recordingVolume = DEFAULT_RECORDING_VOLUME;

    /**
     * Source of every constraint value; replaced by refreshAudioConstraints and updateAudioConfig,
     * after which createMediaConstraints must run again.
     */
    private RCAudioStreamConfigImpl audioConfig;

    /**
     * One frame object per callback path is reused for every buffer, so listeners receive the same
     * instance each time; the byte arrays below are reallocated only when the buffer size changes.
     */
    private RCRTCAudioFrame localAudioFrame = null;
    private RCRTCAudioFrame localMixedAudioFrame = null;

    private byte[] localFrame;
    private byte[] localMixedFrame;

    /**
     * Created lazily, and only on API 24 (N) or later, where AudioManager supports recording
     * callbacks.
     */
    private AudioManager.AudioRecordingCallback mAudioRecordingCallback;

    private static final Map<String, Integer> AGC_CONFIG_MAP = new HashMap<>();
    private RecordCallBackManger recordCallBackManger;

    static {
        AGC_CONFIG_MAP.put("Nexus 5", 6);
    }

    /**
     * Volume factor: 1 for speech scenarios and 0.8 for the two music scenarios, as chosen in
     * refreshAudioConstraints.
     */
    private final double DEFAULT_AUDIO_PERCENT = 1;
    private final double MUSIC_AUDIO_PERCENT = 0.8;
    private double audioPercent = DEFAULT_AUDIO_PERCENT;

    /**
     * The first listener sees the captured frame before it is sent and may return replacement
     * bytes; the mixed listener sees the post-processed frame and its return value is ignored.
     */
    private IRCRTCAudioDataListener mAudioDataListener;
    private IRCRTCAudioDataListener mMixedAudioDataListener;

    /**
     * CopyOnWriteArrayList lets listeners be added or removed from other threads while the
     * post-listener iterates, with no ConcurrentModificationException; each pass iterates over a
     * snapshot.
     */
    private List<OnAudioBufferAvailableListener> audioBufferListeners;

    /**
     * Order matters: audioManager must exist before the recording callback is registered, and
     * initLocalSource runs while mRongAudioTrack is still null, so switchAudioTrack there only
     * sets the play mode and builds constraints before the device module is created.
     */
    public AudioDeviceManager(Context context, RCRTCConfigImpl config, RCAudioStreamConfigImpl audioConfig) {
        audioBufferListeners = new CopyOnWriteArrayList<>();
        this.audioConfig = audioConfig;
        audioManager = getAudioManager(context);
        recordCallBackManger = new RecordCallBackManger();
        recordCallBackManger.init();
        registerAudioRecordingCallback();
        initLocalSource();
        initAudioDeviceModule(context, config);
    }

    private void clearAudioBufferListeners() {
        audioBufferListeners.clear();
    }

    /**
     * A null context yields a null AudioManager, which skips callback registration and makes
     * switchAudioRecorder return early.
     */
    private AudioManager getAudioManager(Context context) {
        if (context == null) {
            return null;
        }
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Read from the engine singleton each time a builder is made, so rebuilt inputs pick up the
     * current record source.
     */
    private int getRecordAudioSourceByModule() {
        return RTCEngineImpl.getInstance().getRecordAudioSource();
    }

    /**
     * Builds the pre, post and error listeners and stores them in the public fields, so that
     * resetAudioInput, setEcho and the error fallback reuse the same instances in their builders.
     */
    private void initAudioDeviceModule(Context context, RCRTCConfigImpl config) {
        OnAudioBufferAvailableListener audioBufferPreListener = new OnAudioBufferAvailableListener() {
            // Cached zero-filled buffer, reallocated only when the callback size changes.
            public byte[] emptyData;

            @Override
            public void onAudioBuffer(ByteBuffer audioBuffer, int size, int sampleRate, int channels, int bytesPerSample) {
                // When muted, the samples are replaced with zeros: clear resets the position to 0,
                // and put writes size zero bytes from the start.
                if (isAudioMute) {
                    if (emptyData == null || emptyData.length != size) {
                        emptyData = new byte[size];
                    }
                    audioBuffer.clear();
                    audioBuffer.put(emptyData);
                }
                // Scaling also runs while muted, where zeros stay zero; with recordingVolume 100
                // in speech mode, linearToLog receives 100.
                AudioUtil.adjustVolumeAsShort(audioBuffer, AudioUtil.linearToLog((int) (recordingVolume * audioPercent)));
                // The app frame callback runs only when capture is unmuted, the microphone is
                // enabled in the config and a listener is set.
                if (!isAudioMute && config.isMicrophoneEnable() && mAudioDataListener != null) {
                    if (localFrame == null || localFrame.length != size) {
                        localFrame = new byte[size];
                    }
                    // Rewinds so the copy starts at byte 0, whatever position the volume step or
                    // put left behind.
                    audioBuffer.rewind();
                    audioBuffer.get(localFrame, 0, localFrame.length);
                    if (localAudioFrame == null) {
                        localAudioFrame = new RCRTCAudioFrame();
                    }
                    localAudioFrame.setBytes(localFrame);
                    localAudioFrame.setChannels(channels);
                    localAudioFrame.setSampleRate(sampleRate);
                    // RCRTCAudioFrame mBitPerSample 1 = 8bit, 2 = 16bit
                    localAudioFrame.setBytesPerSample(Short.SIZE / Byte.SIZE == bytesPerSample ? Short.SIZE / Byte.SIZE : 1);
                    byte[] callbackFrameBytes = null;
                    if (mAudioDataListener != null) {
                        callbackFrameBytes = mAudioDataListener.onAudioFrame(localAudioFrame);
                    }
                    // Returned bytes replace the buffer only when their length equals the buffer
                    // capacity, e.g. 960 returned for a 960-byte buffer; any other length is
                    // logged and the original samples are kept.
                    if (callbackFrameBytes != null) {
                        if (callbackFrameBytes.length == audioBuffer.capacity()) {
                            audioBuffer.clear();
                            audioBuffer.put(callbackFrameBytes);
                        } else {
                            FinLog.e(TAG, "Error:The processed data is not the same length as the original data.");
                        }
                    }
                }
            }
        };

        // Runs in a fixed order, beautifier then registered listeners then the mixed listener, so
        // the mixed frame reflects whatever the earlier steps wrote into the buffer.
        OnAudioBufferAvailableListener audioBufferPostListener = new OnAudioBufferAvailableListener() {

            @Override
            public void onAudioBuffer(ByteBuffer audioBuffer, int size, int sampleRate, int channels, int bytesPerSample) {
                if (voiceBeautifierPlugin != null) {
                    voiceBeautifierPlugin.process(audioBuffer, size);
                }
                for (OnAudioBufferAvailableListener onAudioBufferAvailableListener : audioBufferListeners) {
                    onAudioBufferAvailableListener.onAudioBuffer(audioBuffer, size, sampleRate, channels, bytesPerSample);
                }

                if (mMixedAudioDataListener != null) {
                    if (localMixedFrame == null || localMixedFrame.length != size) {
                        localMixedFrame = new byte[size];
                    }
                    // Rewinds before copying because the beautifier or earlier listeners may have
                    // moved the buffer position.
                    audioBuffer.rewind();
                    audioBuffer.get(localMixedFrame, 0, localMixedFrame.length);
                    if (localMixedAudioFrame == null) {
                        localMixedAudioFrame = new RCRTCAudioFrame();
                    }
                    localMixedAudioFrame.setBytes(localMixedFrame);
                    localMixedAudioFrame.setChannels(channels);
                    localMixedAudioFrame.setSampleRate(sampleRate);
                    // RCRTCAudioFrame mBitPerSample 1 = 8bit, 2 = 16bit
                    localMixedAudioFrame.setBytesPerSample(Short.SIZE / Byte.SIZE == bytesPerSample ? Short.SIZE / Byte.SIZE : 1);
                    // The mixed frame is observe-only; the listener's result is not written back.
                    if (mMixedAudioDataListener != null) {
                        mMixedAudioDataListener.onAudioFrame(localMixedAudioFrame);
                    }
                }
            }
        };
        // The proxies are created here, once, and passed to every later builder.
        rongAudioRecord = new RongAudioRecord(audioManager, recordCallBackManger);
        mPostListener = audioBufferPostListener;
        mPreListener = audioBufferPreListener;
        mRongAudioTrack = new RongAudioTrack();
        // Maps the code to a device name for the report (-1 Engine, -2 Recorder, -3 Player,
        // anything else Device), then always falls back to AudioRecord input, carrying the current
        // mute state.
        mErrorListener = new OnAudioDeviceErrorListener() {
            @Override
            public void onAudioDeviceError(int code) {
                String device;
                if (code == -1) {
                    device = "Engine";
                } else if (code == -2) {
                    device = "Recorder";
                } else if (code == -3) {
                    device = "Player";
                } else {
                    device = "Device";
                }
                ReportUtil.libError(ReportUtil.TAG.OPENSLES_DEVICE_ERR, "code|desc", code, "OpenSLES " + device + " Error");
                // error in opensles, so change to audiorecord
                ReportUtil.libTask(ReportUtil.TAG.CHANGEAUDIOINPUT, "reason|target", "OpenSLES error", "audiorecord");
                // This builder takes the context and config from the engine singleton, not from
                // the constructor arguments.
                audioDeviceModule.changeAudioInput(
                    CustomAudioDeviceModule.builder(
                        RTCEngineImpl.getInstance().getContext())
                        .setAudioManager(audioManager)
                        .setAudioSource(getRecordAudioSourceByModule())
                        .setSampleRate(RTCEngineImpl.getInstance().getRTCConfig().getAudioSampleRate())
                        .setUseStereoInput(RTCEngineImpl.getInstance().getRTCConfig().isStereo())
                        .setUseStereoOutput(RTCEngineImpl.getInstance().getRTCConfig().isStereo())
                        .setAudioRecordProxy(rongAudioRecord)
                        .setAudioTrackProxy(mRongAudioTrack)
                        .setPreListener(mPreListener)
                        .setPostListener(mPostListener)
                        .setErrorListener(mErrorListener)
                        .setMute(isAudioMute)
                        .setAudioInputType(EAudioInput.AUDIORECORD));
            }
        };
        // No setMute call is needed here because isAudioMute is still false during construction.
        CustomAudioDeviceModule.Builder builder = CustomAudioDeviceModule.builder(context)
                .setAudioManager(audioManager)
                .setAudioSource(getRecordAudioSourceByModule())
                .setSampleRate(config.getAudioSampleRate())
                .setUseStereoInput(config.isStereo())
                .setUseStereoOutput(config.isStereo())
                .setAudioRecordProxy(rongAudioRecord)
                .setAudioTrackProxy(mRongAudioTrack)
                .setPreListener(mPreListener)
                .setPostListener(mPostListener)
                .setErrorListener(mErrorListener);
        // Low-latency recording selects OpenSL ES input; otherwise AudioRecord is used.
        if (config.isLowLatencyRecordingEnabled()) {
            builder.setAudioInputType(EAudioInput.OPENSLES);
        } else {
            builder.setAudioInputType(EAudioInput.AUDIORECORD);
        }
        audioDeviceModule = builder.createAudioDeviceModule();
    }

    /**
     * Applies the play mode for the config's scenario, then builds the initial constraints from
     * audioConfig.
     */
    private void initLocalSource() {
        switchAudioTrack(audioConfig.getAudioEFCTMode());
        Log.d(TAG, "initLocalSource: ");
        createMediaConstraints();
    }

    /**
     * 切换通话和音乐
     *
     * @param scenario
     * @param syncCallBack
     * @return
     */
    private MediaConstraints refreshAudioConstraints(RCRTCParamsType.AudioScenario scenario, RCRTCSyncCallBack syncCallBack) {
        // Only the two music scenarios get the 0.8 factor and a music preset; any other value,
        // null included, falls to the default preset. syncCallBack runs after the config swap but
        // before the constraints are rebuilt.
        if (scenario == RCRTCParamsType.AudioScenario.MUSIC_CLASSROOM) {
            audioPercent = MUSIC_AUDIO_PERCENT;
            audioConfig = (RCAudioStreamConfigImpl) RCRTCAudioStreamConfig.Builder.create().buildMusicClassRoomMode();
        } else if (scenario == RCRTCParamsType.AudioScenario.MUSIC_CHATROOM) {
            audioPercent = MUSIC_AUDIO_PERCENT;
            audioConfig = (RCAudioStreamConfigImpl) RCRTCAudioStreamConfig.Builder.create().buildMusicChatRoomMode();
        } else {
            audioPercent = DEFAULT_AUDIO_PERCENT;
            audioConfig = (RCAudioStreamConfigImpl) RCRTCAudioStreamConfig.Builder.create().buildDefaultMode();
        }
        if (syncCallBack != null) {
            syncCallBack.syncActions();
        }
        Log.d(TAG, "refreshAudioConstraints: ");
        createMediaConstraints();

        return audioConstraints;
    }

    /**
     * Only on API 24 (N) or later with an AudioManager; configuration changes are delivered on the
     * engine handler and forwarded to recordCallBackManger.
     */
    private void registerAudioRecordingCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && audioManager != null) {
            if (mAudioRecordingCallback == null) {
                mAudioRecordingCallback = new AudioManager.AudioRecordingCallback() {
                    @Override
                    public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                        super.onRecordingConfigChanged(configs);
                        recordCallBackManger.monitor(configs);
                    }
                };
            }
            audioManager.registerAudioRecordingCallback(mAudioRecordingCallback, RTCEngineImpl.getInstance().getHandler());
        }
    }

    /**
     * 切换讲话和音乐模式
     *
     * @param scenario
     * @param syncCallBack
     */
    private void switchAudioConstraints(RCRTCParamsType.AudioScenario scenario, RCRTCSyncCallBack syncCallBack, AudioTrack audioTrack) {
        // Constraints must be rebuilt from the new preset before they are applied to the track.
        refreshAudioConstraints(scenario, syncCallBack);
        updateAudioConstraints(audioTrack);
    }

    private void switchAudioRecorder(RCRTCParamsType.AudioScenario scenario) {
        if (audioManager == null) {
            FinLog.e(TAG, "switchAudioRecorder failed ! audioManager is null");
            return;
        }
        if (rongAudioRecord != null) {
            // MUSIC_CLASSROOM records from the DEFAULT source; every other scenario,
            // MUSIC_CHATROOM included, uses VOICE_COMMUNICATION.
            rongAudioRecord.switchAudioSource(scenario == RCRTCParamsType.AudioScenario.MUSIC_CLASSROOM ? MediaRecorder.AudioSource.DEFAULT : MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        }
    }

    private void switchAudioTrack(RCRTCParamsType.AudioScenario scenario) {
        // Both music scenarios select MUSIC play mode and anything else selects SPEECH; the mode
        // is set before the track proxy is recreated.
        if (scenario == RCRTCParamsType.AudioScenario.MUSIC_CLASSROOM || scenario == RCRTCParamsType.AudioScenario.MUSIC_CHATROOM) {
            DevicesUtils.setPlayMode(DevicesUtils.AudioPlayMode.MUSIC);
        } else {
            DevicesUtils.setPlayMode(DevicesUtils.AudioPlayMode.SPEECH);
        }
        if (mRongAudioTrack != null) {
            mRongAudioTrack.reCreateAudioTrack();
        }
    }

    private void unregisterAudioRecordingCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (audioManager != null && mAudioRecordingCallback != null) {
                audioManager.unregisterAudioRecordingCallback(mAudioRecordingCallback);
            }
        }
    }

    /**
     * With a live audio source, the track is disabled while its options are updated and then
     * re-enabled; without a track or source, control falls through to the engine message below.
     */
    private void updateAudioConstraints(AudioTrack audioTrack) {
        if (audioTrack != null) {
            AudioSource audioSource = audioTrack.getAudioSource();
            if (audioSource != null) {
                audioTrack.setEnabled(false);
                // audioConstraints is non-null here because the constructor has already built it.
                Log.d(TAG, "updateAudioConfig: ：" + audioConstraints.toString());
                audioSource.updateOptions(audioConstraints);
                audioTrack.setEnabled(true);
                return;
            }
        }
        // no usable audio source yet: hand the constraints to the engine
        RTCEngineImpl.getInstance().sendMessage(2062, audioConstraints);
    }

    /**
     * Stored without a range check; the pre-listener reads it on the next buffer.
     */
    public void adjustRecordingVolume(int volume) {
        this.recordingVolume = volume;
    }

    /**
     * Each call replaces audioConstraints with a fresh object. Typing detection, residual echo
     * detection and the experimental AGC are always false, while the AGC limiter, fast accelerate
     * and RTX handling are always true.
     */
    public void createMediaConstraints() {
        audioConstraints = new MediaConstraints();
        FinLog.v(TAG, "audioConfig: highPassFilter: isOn = " + audioConfig.isHighPassFilters());
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, String.valueOf(audioConfig.isHighPassFilters())));
        FinLog.v(TAG, "audioConfig: echo cancel: mode " + audioConfig.getEchoCancel().name() + " filter " + audioConfig.isEchoFilter());
        // AEC_MODE1 turns on googEchoCancellation and AEC_MODE2 turns on googDAEchoCancellation;
        // any other mode leaves both false. The echo filter flag is set independently of the mode.
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT, String.valueOf(audioConfig.getEchoCancel() == RCRTCParamsType.AECMode.AEC_MODE1)));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT, String.valueOf(audioConfig.getEchoCancel() == RCRTCParamsType.AECMode.AEC_MODE2)));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT, String.valueOf(audioConfig.isEchoFilter())));
        FinLog.v(TAG, "audioConfig: noise suppression: mode " + audioConfig.getNoiseSuppression().getValue() + " level " + audioConfig.getNoiseSuppressionLevel().getValue());
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_TYPING_DETECTION, "false"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_RESIDUAL_ECHO_DETECTOR, "false"));
        RCRTCParamsType.NSMode nsMode = audioConfig.getNoiseSuppression();
        // MODE0 turns both suppressors off, MODE1 turns on only the experimental one, MODE2 only
        // the standard one and MODE3 both. The level key is added only in MODE2 and MODE3, and an
        // unmatched mode adds no NS keys.
        switch (nsMode) {
            case NS_MODE0:
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_NS, "false"));
                break;
            case NS_MODE1:
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_NS, "true"));
                break;
            case NS_MODE2:
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_NS, "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT_LEVEL, String.valueOf(audioConfig.getNoiseSuppressionLevel().getValue())));
                break;
            case NS_MODE3:
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_NS, "true"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT_LEVEL, String.valueOf(audioConfig.getNoiseSuppressionLevel().getValue())));
                break;
            default:
                break;
        }
        FinLog.v(TAG, "audioConfig: agc: isOn " + audioConfig.isAGCControl());
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, String.valueOf(audioConfig.isAGCControl())));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_AGC, "false"));
        FinLog.v(TAG, "audioConfig: agc config: targetDBOV " + audioConfig.getAGCTargetdbov() + " compressionLevel " + audioConfig.getAgcCompression());
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AGC_TX_AGC_LIMITER, "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AGC_TX_AGC_TARGET_DBOV, String.valueOf(audioConfig.getAGCTargetdbov())));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AGC_TX_AGC_DIGITAL_COMPRESSION_GAIN, String.valueOf(audioConfig.getAgcCompression())));
        FinLog.v(TAG, "audioConfig: agc config: MIC PreAmplifier isOn " + audioConfig.isPreAmplifier() + " MIC level " + audioConfig.getPreAmplifierLevel());
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_PRE_AMPLIFIER, String.valueOf(audioConfig.isPreAmplifier())));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_PRE_AMPLIFIER_LEVEL, String.valueOf(audioConfig.getPreAmplifierLevel())));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_JITTER_BUFFER_FAST_ACCELERATE, "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_JITTER_BUFFER_ENABLE_RTX_HANDLING, "true"));
        Log.d(TAG, "createMediaConstraints: " + audioConstraints.toString());
    }

    /**
     * Returns the most recently built constraints, never null after construction.
     */
    public MediaConstraints getAudioConstraints() {
        Log.d(TAG, "getAudioConstraints: " + audioConstraints.toString());
        return audioConstraints;
    }

    public IRCRTCAudioDataListener getAudioDataListener() {
        return mAudioDataListener;
    }

    public AudioDeviceModule getAudioDeviceModule() {
        return audioDeviceModule;
    }

    public int getRecodVolume() {
        return recordingVolume;
    }

    public boolean isAudioMute() {
        return isAudioMute;
    }

    /**
     * Reports false when there is no record proxy.
     */
    public boolean isRecording() {
        if (rongAudioRecord != null) {
            return rongAudioRecord.isRecording();
        }
        return false;
    }

    /**
     * Mutes remote playback through the module's speaker mute; local capture is unaffected.
     */
    public void muteAllRemoteAudio(boolean mute) {
        if (audioDeviceModule != null) {
            audioDeviceModule.setSpeakerMute(mute);
        }
    }

    /**
     * 开关本地音频输入
     *
     * @param mute
     */
    public void muteAudio(boolean mute) {
        // Stops or starts the record proxy, sets the module's microphone mute, and updates the
        // flag last, after which the pre-listener zeroes buffers and skips the frame callback.
        if (rongAudioRecord != null) {
            if (mute) {
                rongAudioRecord.stop();
            } else {
                rongAudioRecord.start();
            }
        }
        if (audioDeviceModule != null) {
            audioDeviceModule.setMicrophoneMute(mute);
        }
        isAudioMute = mute;
    }

    public void registerAudioBufferListener(OnAudioBufferAvailableListener listener) {
        audioBufferListeners.add(listener);
    }

    /**
     * Clears the listeners, the mute flag and the frame listeners, drops the track proxy,
     * unregisters the recording callback and releases the module; the module and record proxy
     * references are kept.
     */
    public void release() {
        clearAudioBufferListeners();
        isAudioMute = false;
        mAudioDataListener = null;
        mMixedAudioDataListener = null;
        mRongAudioTrack = null;
        unregisterAudioRecordingCallback();
        if (audioDeviceModule != null) {
            audioDeviceModule.release();
        }
    }

    /**
     * Rebuilds the input from the engine's current config, keeping the mute state and shared
     * listeners; it does nothing when the module is null.
     */
    public void resetAudioInput() {
        if (audioDeviceModule != null) {
            CustomAudioDeviceModule.Builder builder = CustomAudioDeviceModule.builder(
                    RTCEngineImpl.getInstance().getContext())
                    .setAudioManager(audioManager)
                    .setAudioSource(getRecordAudioSourceByModule())
                    .setSampleRate(RTCEngineImpl.getInstance().getRTCConfig().getAudioSampleRate())
                    .setUseStereoInput(RTCEngineImpl.getInstance().getRTCConfig().isStereo())
                    .setUseStereoOutput(RTCEngineImpl.getInstance().getRTCConfig().isStereo())
                    .setAudioRecordProxy(rongAudioRecord)
                    .setAudioTrackProxy(mRongAudioTrack)
                    .setPreListener(mPreListener)
                    .setPostListener(mPostListener)
                    .setErrorListener(mErrorListener)
                    .setMute(isAudioMute);
            if (RTCEngineImpl.getInstance().getRTCConfig().isLowLatencyRecordingEnabled()) {
                builder.setAudioInputType(EAudioInput.OPENSLES);
            } else {
                builder.setAudioInputType(EAudioInput.AUDIORECORD);
            }
            audioDeviceModule.changeAudioInput(builder);
            ReportUtil.libRes(ReportUtil.TAG.RESETAUDIOINPUT);
        }
    }

    /**
     * Only clears the mute flag and does not touch the recorder or the module.
     */
    public void resetData() {
        isAudioMute = false;
    }

    public void setAudioDataListener(IRCRTCAudioDataListener l) {
        mAudioDataListener = l;
    }

    /**
     * With low-latency recording, the echo flag goes straight to the module; otherwise the input
     * is rebuilt with the flag, using OpenSL ES when echo is on and AudioRecord when it is off.
     */
    public void setEcho(boolean isEcho) {
        if (RTCEngineImpl.getInstance().getRTCConfig().isLowLatencyRecordingEnabled()) {
            audioDeviceModule.setEcho(isEcho);
        } else {
            CustomAudioDeviceModule.Builder builder = CustomAudioDeviceModule.builder(
                    RTCEngineImpl.getInstance().getContext())
                    .setAudioManager(audioManager)
                    .setAudioSource(getRecordAudioSourceByModule())
                    .setSampleRate(RTCEngineImpl.getInstance().getRTCConfig().getAudioSampleRate())
                    .setUseStereoInput(RTCEngineImpl.getInstance().getRTCConfig().isStereo())
                    .setUseStereoOutput(RTCEngineImpl.getInstance().getRTCConfig().isStereo())
                    .setAudioRecordProxy(rongAudioRecord)
                    .setAudioTrackProxy(mRongAudioTrack)
                    .setPreListener(mPreListener)
                    .setPostListener(mPostListener)
                    .setErrorListener(mErrorListener)
                    .setEcho(isEcho)
                    .setMute(isAudioMute);
            if (isEcho) {
                ReportUtil.libTask(ReportUtil.TAG.CHANGEAUDIOINPUT, "reason|target", "setEcho", "opensles");
                audioDeviceModule.changeAudioInput(
                        builder.setAudioInputType(EAudioInput.OPENSLES));
            } else {
                ReportUtil.libTask(ReportUtil.TAG.CHANGEAUDIOINPUT, "reason|target", "setEcho", "audiorecord");
                audioDeviceModule.changeAudioInput(
                        builder.setAudioInputType(EAudioInput.AUDIORECORD));
            }
        }
    }

    public void setMixedAudioDataListener(IRCRTCAudioDataListener mMixedAudioDataListener) {
        this.mMixedAudioDataListener = mMixedAudioDataListener;
    }

    /**
     * @param listener
     */
    public void setRemoteAudioPCMBufferListener(IRCRTCAudioDataListener listener) {
        // Forwarded to the track proxy; the listener is dropped without notice once release has
        // set the track to null.
        if (mRongAudioTrack != null) {
            mRongAudioTrack.setAudioDataListener(listener);
        }
    }

    /**
     * Stored both in the module and locally; the local copy is the one the post-listener runs on
     * every captured buffer.
     */
    public void setVoiceBeautifier(VoiceBeautifierPlugin voiceBeautifierPlugin) {
        if (this.audioDeviceModule != null) {
            this.audioDeviceModule.setVoiceBeautifier(voiceBeautifierPlugin);
        }
        this.voiceBeautifierPlugin = voiceBeautifierPlugin;
    }

    /**
     * 切换讲话和音乐模式
     *
     * @param scenario
     */
    public void switchSpeechMusicMode(AudioTrack audioTrack, RCRTCParamsType.AudioScenario scenario, RCRTCSyncCallBack syncCallBack) {
        // Order: constraints first, then the play mode and track, then the record source.
        switchAudioConstraints(scenario, syncCallBack, audioTrack);
        switchAudioTrack(scenario);
        switchAudioRecorder(scenario);
    }

    public void unregisterAudioBufferListener(OnAudioBufferAvailableListener listener) {
        audioBufferListeners.remove(listener);
    }

    @Deprecated
    public void updateAudioConfig(RCRTCAudioStreamConfig audioConfig, AudioTrack audioTrack) {
        // The cast requires an RCAudioStreamConfigImpl; any other implementation throws
        // ClassCastException.
        this.audioConfig = (RCAudioStreamConfigImpl) audioConfig;
        createMediaConstraints();
        updateAudioConstraints(audioTrack);
    }

    /**
     * Assigned in initAudioDeviceModule and reused by every builder that rebuilds the input.
     */
    public OnAudioDeviceErrorListener mErrorListener;
    public OnAudioBufferAvailableListener mPostListener;
    public OnAudioBufferAvailableListener mPreListener;
}

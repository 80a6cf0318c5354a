/*
 * Mixes PCM audio into the microphone's outgoing buffers, either decoded from a media file or
 * pushed in by the caller, and can also play it locally through an AudioTrack. In startMix a
 * MediaAudioDecoder delivers PCM to onPcm, which writes it into an AudioBufferStream and, when
 * playback is on, into the track. The microphone stream then calls onAudioBuffer, which reads from
 * the same AudioBufferStream, scales the samples and mixes them into or replaces the outgoing
 * buffer. Control calls share mState and are serialized on operationBlock. stop(boolean) tears
 * everything down and notifies the listener, and a HandlerThread timer reports progress at
 * processInterval.
 */
package cn.rongcloud.rtc.core.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import cn.rongcloud.rtc.api.RCRTCAudioMixer;
import cn.rongcloud.rtc.api.callback.RCRTCAudioMixingStateChangeListener;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.custom.MediaAudioDecoder;
import cn.rongcloud.rtc.custom.OnPcmAvailableListener;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.AudioBufferStream;
import cn.rongcloud.rtc.utils.AudioUtil;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Registered with the microphone stream through registerAudioBufferListener, which makes it
 * receive onAudioBuffer. startMix also registers it with the decoder through
 * setPcmAvailableListener.
 */
public class AudioMixer extends RCRTCAudioMixer implements OnAudioBufferAvailableListener, OnPcmAvailableListener {
    private static final String TAG = "RongRTCAudioMixer";
    /**
     * Created by the first getInstance call; every later call returns that same object.
     */
    private static AudioMixer sInstance;
    private static final int MIN_VOL = 0;
    private static final int MAX_VOL = 100;

    private MediaAudioDecoder mAudioDecoder;
    private AudioBufferStream mAudioBufferStream;

    private RCMicOutputStreamImpl mDefaultAudioStream;
    private AudioTrack mAudioTrack;
    private RCRTCAudioMixingStateChangeListener audioMixingStateChangeListener;

    private static final int STATE_START = 0;
    private static final int STATE_PAUSE = 1;
    private static final int STATE_STOP = 2;
    /**
     * START lets onAudioBuffer consume mix data. PAUSE keeps data flowing into the buffer stream
     * but stops consuming it. STOP makes onAudioBuffer, onPcm and the first write overload drop
     * their input.
     */
    private int mState = STATE_STOP;
    private Mode mode;
    private int mixingVolume = MAX_VOL;
    private int playbackVolume = MAX_VOL;
    private long totalDurationUs = 0;
    /**
     * Fraction of the file played, with 0 at the start and 1 at the end, in the same units that
     * seekTo takes.
     */
    private float currentPosition = 0;
    private boolean playback = false; // 是否外放音频
    /**
     * Lock held by the control methods and the loop-end callback. It is reentrant, so start and
     * startMix can call stop(false) while already holding it.
     */
    private final Object operationBlock = new Object();
    private Handler processHandler;
    /**
     * Kept between 200 and 2000 by setMixingProcessInterval.
     */
    private int processInterval = 200; // 进度定时器更新间隔 ms

    /**
     * 获取音频混音类的实例
     *
     * @return 单例
     */
    @Deprecated
    public static AudioMixer getInstance() {
        if (sInstance == null) {
            sInstance = new AudioMixer();
        }
        return sInstance;
    }

    /**
     * Each call starts a new HandlerThread. The runnable reposts itself for as long as
     * processHandler is non-null, so it stops only when stop or setMixingProcessInterval quits the
     * looper and clears or replaces the handler.
     */
    private void startMixingProcessHandler() {
        HandlerThread thread = new HandlerThread("AudioMixerProcess");
        thread.start();
        processHandler = new Handler(thread.getLooper());
        processHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (audioMixingStateChangeListener != null) {
                    audioMixingStateChangeListener.onReportPlayingProgress(getCurrentPosition());
                }
                if (processHandler != null) {
                    processHandler.postDelayed(this, processInterval);
                }
            }
        }, processInterval);
    }

    /**
     * Forwards straight to the listener, without taking the lock and without a ReportUtil entry.
     */
    public void StateChange(MixingState mixingState, MixingStateReason reason) {
        if (audioMixingStateChangeListener != null) {
            audioMixingStateChangeListener.onStateChanged(mixingState, reason);
        }
    }

    @Override
    public float getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public int getDurationMillis() {
        // Microseconds to milliseconds, so 185_000_000 becomes 185000. The result is 0 after stop,
        // or before any mix has started.
        return (int) (totalDurationUs / 1000);
    }

    @Override
    public int getMixingVolume() {
        return mixingVolume;
    }

    @Override
    public int getPlaybackVolume() {
        return playbackVolume;
    }

    @Override
    public void onAudioBuffer(ByteBuffer buffer, int size, int sampleRate,
                              int channelCount, int audioFormat) {
        // Runs once for each outgoing microphone buffer. Mix data is taken only while the state is
        // START, so a paused mix leaves the microphone audio untouched.
        if (mState != AudioMixer.STATE_START) {
            return;
        }
        if (mAudioBufferStream == null) {
            return;
        }
        // 16 位采样，每个采样 2 字节
        byte[] data = mAudioBufferStream.read(size / (channelCount * 2));
        if (data == null) {
            return;
        }
        // apply new volume
        AudioUtil.adjustVolumeAsShort(data, AudioUtil.linearToLog(mixingVolume));
        switch (mode) {
            case MIX:
                AudioUtil.mixAsShort(data, buffer);
                break;
            case REPLACE:
                ((Buffer) buffer).clear();
                buffer.put(data);
                break;
                default:
                    break;
        }
    }

    @Override
    public void onOneLoopEnd() {
        // Reports one loop as finished (progress 1, then STOPPED) and the next loop as started
        // (PLAY). mState is not changed, so mixing goes on without a break.
        synchronized (operationBlock) {
            RCRTCAudioMixingStateChangeListener listener = audioMixingStateChangeListener;
            ReportUtil.libStatus(ReportUtil.TAG.MIXINGSTATECHANGED, "to|reason", MixingState.STOPPED, MixingStateReason.ONE_LOOP_COMPLETED);
            ReportUtil.libStatus(ReportUtil.TAG.MIXINGSTATECHANGED, "to|reason", MixingState.PLAY, MixingStateReason.START_NEW_LOOP);
            if (listener != null) {
                listener.onReportPlayingProgress(1);
                listener.onStateChanged(MixingState.STOPPED, MixingStateReason.ONE_LOOP_COMPLETED);
                listener.onStateChanged(MixingState.PLAY, MixingStateReason.START_NEW_LOOP);
            }
        }
    }

    @Override
    public void onPcm(byte[] pcm, long size) {
        // Paused state still lets decoded PCM into the buffer stream and the playback track, but
        // neither is consumed while paused, so a full one holds the decoder here until resume.
        if (mState == STATE_STOP) {
            return;
        }
        try {
            // size is divided by the total duration in microseconds. For example, 30_000_000
            // against 60_000_000 gives 0.5.
            currentPosition = (float) ((double) size / totalDurationUs);
        } catch (ArithmeticException e1) {
            currentPosition = 0;
        }
        if (mAudioBufferStream != null) {
            mAudioBufferStream.write(pcm);
        }
        if (playback) {
            // Copying the field to a local means a stop() running at the same time cannot null it
            // between the check and the write. An IllegalStateException from the track is dropped
            // so that the decoder callback keeps running.
            AudioTrack track = mAudioTrack;
            if (track != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        track.write(ByteBuffer.wrap(pcm), pcm.length, AudioTrack.WRITE_BLOCKING);
                    } else {
                        track.write(pcm, 0, pcm.length);
                    }
                } catch (IllegalStateException ignore) {
                }
            }
        }
    }

    @Override
    public void onPcmEnd() {
        // Reaching the end of the PCM counts as an automatic stop, which reports onMixEnd and
        // ALL_LOOPS_COMPLETED rather than STOPPED_BY_USER.
        stop(true);
    }

    @Override
    public void pause() {
        synchronized (operationBlock) {
            ReportUtil.appTask(ReportUtil.TAG.PAUSEMIX, "", "");
            // Only a running mix can be paused. Any other state is reported as an error and
            // changes nothing. The listener receives both the one-argument and the two-argument
            // onStateChanged.
            if (mState == STATE_START) {
                ReportUtil.appRes(ReportUtil.TAG.PAUSEMIX, "", "");
                mState = STATE_PAUSE;
                if (mAudioTrack != null) {
                    mAudioTrack.pause();
                }
                RCRTCAudioMixingStateChangeListener listener = audioMixingStateChangeListener;
                ReportUtil.libStatus(ReportUtil.TAG.MIXINGSTATECHANGED, "to|reason", MixingState.PAUSED, MixingStateReason.PAUSED_BY_USER);
                if (listener != null) {
                    listener.onStateChanged(MixingState.PAUSED);
                    listener.onStateChanged(MixingState.PAUSED, MixingStateReason.PAUSED_BY_USER);
                }
            } else {
                ReportUtil.appError(ReportUtil.TAG.PAUSEMIX, "errorState", mState);
            }
        }
    }

    /**
     * Forwards a position to the listener. It does not change currentPosition.
     */
    public void reportPlayingProgress(float pos) {
        RCRTCAudioMixingStateChangeListener listener = audioMixingStateChangeListener;
        if (listener != null) {
            listener.onReportPlayingProgress(pos);
        }
    }

    @Override
    public void resume() {
        synchronized (operationBlock) {
            ReportUtil.appTask(ReportUtil.TAG.RESUMEMIX, "", "");
            // Only a paused mix can be resumed. The track is restarted so local playback continues
            // from where it held.
            if (mState == STATE_PAUSE) {
                ReportUtil.appRes(ReportUtil.TAG.RESUMEMIX, "", "");
                mState = STATE_START;
                if (mAudioTrack != null) {
                    mAudioTrack.play();
                }
                RCRTCAudioMixingStateChangeListener listener = audioMixingStateChangeListener;
                ReportUtil.libStatus(ReportUtil.TAG.MIXINGSTATECHANGED, "to|reason", MixingState.PLAY, MixingStateReason.RESUMED_BY_USER);
                if (listener != null) {
                    listener.onStateChanged(MixingState.PLAY);
                    listener.onStateChanged(MixingState.PLAY, MixingStateReason.RESUMED_BY_USER);
                }
            } else {
                ReportUtil.appError(ReportUtil.TAG.RESUMEMIX, "errorState", mState);
            }
        }
    }

    @Override
    public void seekTo(float pos) {
        synchronized (operationBlock) {
            ReportUtil.appTask(ReportUtil.TAG.SEEKTO, "position", pos);
            // The fraction is turned into decoder time. pos 0.25 of a 240_000_000 µs file seeks to
            // 60_000_000 µs. pos is not clamped.
            final long duration = (long) (totalDurationUs * pos);
            if (mAudioDecoder != null) {
                mAudioDecoder.seekTo(duration);
                currentPosition = pos;
                ReportUtil.appRes(ReportUtil.TAG.SEEKTO, "position", pos);
            } else {
                ReportUtil.appError(ReportUtil.TAG.SEEKTO, "error", "audio decoder is null");
            }
            // Pause, flush and play drop audio the track already queued from before the seek, so
            // local playback does not run on from the old position. A paused mix stays paused.
            if (mAudioTrack != null) {
                mAudioTrack.pause();
                mAudioTrack.flush();
                if (mState == STATE_START) {
                    mAudioTrack.play();
                }
            }
        }
    }

    @Override
    public void setAudioMixingStateChangeListener(RCRTCAudioMixingStateChangeListener listener) {
        synchronized (operationBlock) {
            audioMixingStateChangeListener = listener;
        }
    }

    /**
     * 设置默认混音对象
     *
     * @param defaultStream {@link RCMicOutputStreamImpl}
     */
    public void setDefaultAudioStream(RCMicOutputStreamImpl defaultStream) {
        // Not locked. start and startMix copy it into a local once, so a change only affects the
        // next start.
        this.mDefaultAudioStream = defaultStream;
    }

    public void setMixingProcessInterval(int interval) {
        synchronized (operationBlock) {
            // Values outside the range are ignored without a report. If the timer is not running,
            // the new interval applies from the next startMix.
            if (interval > 2000 || interval < 200) {
                return;
            }
            processInterval = interval;
            if (processHandler != null) {
                processHandler.getLooper().quit();
                startMixingProcessHandler();
            }
        }
    }

    @Override
    public void setMixingVolume(int volume) {
        // Clamps the value, so 150 becomes 100 and -5 becomes 0. The clamped value is read by
        // onAudioBuffer on its next buffer.
        mixingVolume = Math.max(Math.min(volume, MAX_VOL), MIN_VOL);
        ReportUtil.appStatus(ReportUtil.TAG.SETMIXINGVOLUME, "volume|actual", volume, mixingVolume);
    }

    @Override
    public void setPlayback(boolean playback){
        // Read by onPcm for each decoded chunk. startMix overwrites it with its own argument.
        this.playback = playback;
    }

    @Override
    public void setPlaybackVolume(int volume) {
        synchronized (operationBlock) {
            playbackVolume = Math.max(Math.min(volume, MAX_VOL), MIN_VOL);
            ReportUtil.appStatus(ReportUtil.TAG.SETPLAYBACKVOLUME, "volume|actual", volume, playbackVolume);
            AudioTrack track = mAudioTrack;
            if (track != null) {
                // Scales 0–100 onto the track's gain range. With the usual range of 0 to 1, a
                // volume of 50 gives a gain of 0.5 on both channels.
                float volumeFloat = (float) playbackVolume / MAX_VOL * (AudioTrack.getMaxVolume() - AudioTrack.getMinVolume());
                track.setStereoVolume(volumeFloat, volumeFloat);
            }
        }
    }

    @Override
    public void setVolume(int volume) {
        // Sets the local playback level and the level sent in the mix to the same value.
        setPlaybackVolume(volume);
        setMixingVolume(volume);
    }

    @Override
    public boolean start() {
        synchronized (operationBlock) {
            RCMicOutputStreamImpl micOutputStream = mDefaultAudioStream;
            ReportUtil.appStatus(ReportUtil.TAG.STARTMIX, "write", "");
            if (mState != STATE_STOP && micOutputStream != null) {
                stop(false);
            }
            if (micOutputStream == null) {
                return false;
            }
            micOutputStream.registerAudioBufferListener(this);
            mState = STATE_START;
            RCRTCAudioMixingStateChangeListener listener = audioMixingStateChangeListener;
            if (listener != null) {
                listener.onStateChanged(MixingState.PLAY, MixingStateReason.STARTED_BY_USER);
            }
            return true;
        }
    }

    @Override
    public boolean startMix(String path, Mode mode, boolean playback, int count) {
        synchronized (operationBlock) {
            RCMicOutputStreamImpl micOutputStream = mDefaultAudioStream;
            ReportUtil.appTask(ReportUtil.TAG.STARTMIX, "path|mode|playback|loopCount|mixingVolume|playbackVolume", path, mode, playback, count, mixingVolume, playbackVolume);
            if (mState != STATE_STOP) {
                stop(false);
            }
            this.mode = mode;
            this.playback = playback;
            MediaAudioDecoder audioDecoder = new MediaAudioDecoder();
            RTCEngineImpl rtcEngine = RTCEngineImpl.getInstance();
            Context context = rtcEngine.getContext();
            if (context == null) {
                ReportUtil.appError(ReportUtil.TAG.STARTMIX, "context", "context is null");
                return false;
            }
            boolean init = audioDecoder.init(path, context);
            if (!init) {
                ReportUtil.appError(ReportUtil.TAG.STARTMIX, "init", "audioDecoder init failed");
                return false;
            }
            // The track is built from the decoder's media format on the voice-call stream. It is
            // the only consumer of the playback copy of the PCM.
            mAudioTrack = AudioUtil.createAudioTrack(audioDecoder.getMediaFormat(), AudioManager.STREAM_VOICE_CALL);
            if (mAudioTrack == null) {
                ReportUtil.appError(ReportUtil.TAG.STARTMIX, "init", "failed to create audio track");
                return false;
            }
            if (processHandler == null) {
                startMixingProcessHandler();
            }
            float leftVolume;
            float rightVolume;
            leftVolume = rightVolume = (float) playbackVolume / MAX_VOL * (AudioTrack.getMaxVolume() - AudioTrack.getMinVolume());
            mAudioTrack.setStereoVolume(leftVolume, rightVolume);
            currentPosition = 0;
            totalDurationUs = audioDecoder.getDurationUs();
            // The stream is configured with the decoder's rate, channels and format on the input
            // side. On the output side it uses the engine's sample rate, mono or stereo, and
            // 16-bit PCM, which is what onAudioBuffer reads.
            mAudioBufferStream = new AudioBufferStream(audioDecoder.getSampleRate(),
                    audioDecoder.getChannelCount(), audioDecoder.getAudioFormat(),
                    rtcEngine.getAudioSampleRate(),
                    rtcEngine.isStereo() ? 2 : 1, AudioFormat.ENCODING_PCM_16BIT);
            audioDecoder.setPcmAvailableListener(this);
            audioDecoder.setRepeatCount(count);
            audioDecoder.start();
            mAudioDecoder = audioDecoder;
            if (micOutputStream != null) {
                micOutputStream.registerAudioBufferListener(this);
            }
            mState = STATE_START;
            final RCRTCAudioMixingStateChangeListener listener = audioMixingStateChangeListener;
            ReportUtil.libStatus(ReportUtil.TAG.MIXINGSTATECHANGED, "to|reason", MixingState.PLAY, MixingStateReason.STARTED_BY_USER);
            if (listener != null) {
                listener.onStateChanged(MixingState.PLAY);
                listener.onStateChanged(MixingState.PLAY, MixingStateReason.STARTED_BY_USER);
            }
            ReportUtil.appRes(ReportUtil.TAG.STARTMIX, "path", path);
            return true;
        }
    }

    @Override
    public void stop() {
        ReportUtil.appStatus(ReportUtil.TAG.STOPMIX, "", "");
        // A public stop counts as user-initiated: the listener gets STOPPED_BY_USER and no
        // onMixEnd.
        stop(false);
    }

    @Override
    public void write(byte[] pcmData, int sampleRate,
                      int channelCount, int audioFormat, int volume, Mode mode) {
        synchronized (operationBlock) {
            // Works only after start or startMix. Each call clamps the volume into mixingVolume,
            // which overrides setMixingVolume.
            if (mState != STATE_START) {
                return;
            }
            volume = Math.max(MIN_VOL, Math.min(MAX_VOL, volume));
            mixingVolume = volume;
            this.mode = mode;
            if (mAudioBufferStream == null) {
                // Created from the format of the first call only. Later calls with a different
                // format are written into this same stream.
                mAudioBufferStream = new AudioBufferStream(
                        sampleRate, channelCount, audioFormat,
                        RTCEngineImpl.getInstance().getAudioSampleRate(),
                        RTCEngineImpl.getInstance().isStereo() ? 2 : 1, AudioFormat.ENCODING_PCM_16BIT);
            }
        }
        // The write is done outside the lock, on a local copy, so a stop that nulls the field in
        // the meantime cannot cause a NullPointerException.
        AudioBufferStream localAudioStream = mAudioBufferStream;
        if (localAudioStream != null) {
            localAudioStream.write(pcmData);
        }
    }

    public void write(byte[] pcmData, int sampleRate, int channelCount, int audioFormat,
                      int volume, Mode mode, Boolean playback) {
        synchronized (operationBlock) {
            volume = Math.max(MIN_VOL, Math.min(MAX_VOL, volume));
            mixingVolume = volume;
            this.mode = mode;
            RCMicOutputStreamImpl micOutputStream = mDefaultAudioStream;
            // Unlike the other overload, this one needs no earlier start. The first call with a
            // microphone stream set creates the buffer stream, registers for buffers, sets the
            // state to START and builds a track in the caller's format. Without a microphone
            // stream the data is dropped.
            if (mAudioBufferStream == null && micOutputStream != null) {
                mAudioBufferStream = new AudioBufferStream(
                        sampleRate, channelCount, audioFormat,
                        RTCEngineImpl.getInstance().getAudioSampleRate(),
                        RTCEngineImpl.getInstance().isStereo() ? 2 : 1, AudioFormat.ENCODING_PCM_16BIT);
                micOutputStream.registerAudioBufferListener(this);
                mState = STATE_START;
                mAudioTrack = AudioUtil.createAudioTrack(sampleRate, channelCount, audioFormat, AudioManager.STREAM_VOICE_CALL);
            }
            AudioBufferStream localAudioStream = mAudioBufferStream;
            if (localAudioStream != null) {
                localAudioStream.write(pcmData, playback);
            }
        }
    }

    @Override
    public int getDurationMillis(String path) {
        // Reads the length of any file without touching the current mix state.
        return AudioUtil.durationOfMediaFile(path);
    }

    private void stop(boolean autoStop) {
        synchronized (operationBlock) {
            // Stopping an already stopped mix is reported as an error and sends no callbacks.
            if (mState == STATE_STOP) {
                ReportUtil.libError(ReportUtil.TAG.STOPMIX, "errorState", mState);
                return;
            }
            ReportUtil.libStatus(ReportUtil.TAG.STOPMIX, "mixEnd", autoStop);
            // The state is set to STOP before anything is released, so onAudioBuffer and onPcm
            // return early instead of using the stream or track while they are being torn down.
            mState = STATE_STOP;
            RCMicOutputStreamImpl micOutputStream = mDefaultAudioStream;
            if (micOutputStream != null) {
                micOutputStream.unregisterAudioBufferListener(this);
            }
            if (mAudioDecoder != null) {
                mAudioDecoder.stop();
            }
            if (mAudioBufferStream != null) {
                mAudioBufferStream.release();
            }
            if (mAudioTrack != null) {
                mAudioTrack.pause();
                mAudioTrack.release();
            }
            mAudioDecoder = null;
            mAudioBufferStream = null;
            mAudioTrack = null;
            totalDurationUs = 0;
            currentPosition = 0;
            if (processHandler != null) {
                // Quitting the looper ends the progress runnable, and clearing the field lets the
                // next startMix create a new timer.
                processHandler.getLooper().quit();
                processHandler = null;
            }

            RCRTCAudioMixingStateChangeListener listener = audioMixingStateChangeListener;
            // An automatic end sends onMixEnd, a final progress of 1 and ALL_LOOPS_COMPLETED. A
            // user stop sends both onStateChanged overloads with STOPPED_BY_USER.
            if (autoStop) {
                ReportUtil.libStatus(ReportUtil.TAG.MIXINGSTATECHANGED, "to|reason", MixingState.STOPPED, MixingStateReason.ALL_LOOPS_COMPLETED);
                if (listener != null) {
                    listener.onMixEnd();
                    listener.onReportPlayingProgress(1);
                    listener.onStateChanged(MixingState.STOPPED, MixingStateReason.ALL_LOOPS_COMPLETED);
                }
            } else {
                ReportUtil.libStatus(ReportUtil.TAG.MIXINGSTATECHANGED, "to|reason", MixingState.STOPPED, MixingStateReason.STOPPED_BY_USER);
                if (listener != null) {
                    listener.onStateChanged(MixingState.STOPPED);
                    listener.onStateChanged(MixingState.STOPPED, MixingStateReason.STOPPED_BY_USER);
                }
            }
        }
    }
}

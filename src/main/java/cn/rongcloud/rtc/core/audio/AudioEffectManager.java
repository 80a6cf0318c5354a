/*
 * Plays preloaded sound effects by mixing them into audio buffers passed to onAudioBuffer.
 * preloadEffect registers an AudioEffect under its id and decodes the file on a private handler
 * thread into memory, resampled to the manager's sample rate, channel count and format. playEffect
 * queues a stopped effect whose load did not fail and is not still running. The next onAudioBuffer
 * call moves it to the playing list, takes one chunk per effect, mixes the chunks and adds the mix
 * to the caller's buffer. Effects that stop or are unloaded are dropped there, and observers are
 * told on the handler thread.
 */
package cn.rongcloud.rtc.core.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import cn.rongcloud.rtc.api.IAudioEffectManager;
import cn.rongcloud.rtc.custom.MediaAudioDecoder;
import cn.rongcloud.rtc.custom.OnPcmAvailableListener;
import cn.rongcloud.rtc.utils.AudioUtil;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

public class AudioEffectManager implements IAudioEffectManager, OnAudioBufferAvailableListener {
    /**
     * Guarded by its own monitor, because the handler thread reads it when an effect finishes.
     */
    private final List<IStateObserver> stateObservers = new ArrayList<>();
    /**
     * Holds every preloaded effect by id, including stopped and unloaded ones, until unloadEffect
     * removes them.
     */
    private final Map<Integer, AudioEffect> allEffects = new ConcurrentHashMap<>();
    /**
     * Read and changed only inside onAudioBuffer.
     */
    private final List<AudioEffect> playingEffects = new ArrayList<>();
    /**
     * Carries effects from playEffect to onAudioBuffer; the copy-on-write list lets the two sides
     * touch it from different threads.
     */
    private final List<AudioEffect> pendingPlayingEffects = new CopyOnWriteArrayList<>();
    private Context context;
    private Handler handler;
    /**
     * Shared scale from 0 to 1, applied on top of each effect's own volume in updateVolume.
     */
    private float effectsVolume = 1.0f;
    /**
     * Scratch chunk reused across onAudioBuffer calls and reallocated when the incoming buffer's
     * capacity changes.
     */
    private byte[] buffer;
    private int sampleRate;
    private int channelCount;
    private int audioFormat;

    public AudioEffectManager(Context context, int sampleRate, int channelCount, int audioFormat) {
        this.context = context;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.audioFormat = audioFormat;
        // One looper thread runs both file loading and observer callbacks, so a long load delays
        // finish notifications.
        HandlerThread handlerThread = new HandlerThread("AudioEffectLoader");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Called from onAudioBuffer; the observer loop is posted, so observers run on the handler
     * thread rather than on the audio thread.
     */
    private void handleEffectFinished(final int effectId) {
        ReportUtil.libTask(ReportUtil.TAG.EFFECTFINISHED, "effectId", effectId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (stateObservers) {
                    for (IStateObserver stateObserver : stateObservers) {
                        stateObserver.onEffectFinished(effectId);
                    }
                }
                ReportUtil.libRes(ReportUtil.TAG.EFFECTFINISHED, "effectId|code", effectId, 0);
            }
        });
    }

    /**
     * Clamps to 0..100, then scales: 150 gives 1.0, 35 gives 0.35 and -5 gives 0.0.
     */
    private float toFloatVolume(int volume) {
        volume = Math.max(0, Math.min(100, volume));
        return volume / 100.0f;
    }

    /**
     * Clamps to 0..1 and truncates: 0.357 gives 35, not 36.
     */
    private int toIntVolume(float volume) {
        volume = Math.max(0.0f, Math.min(1.0f, volume));
        return (int) (volume * 100);
    }

    @Override
    public int getEffectVolume(int effectId) {
        // Returns -1 for an id that was never preloaded or was already removed by unloadEffect.
        AudioEffect audioEffect = allEffects.get(effectId);
        if (audioEffect == null) {
            return -1;
        }
        return toIntVolume(audioEffect.getVolume());
    }

    @Override
    public int getEffectsVolume() {
        return toIntVolume(effectsVolume);
    }

    /**
     * Mixes every non-paused playing effect into byteBuffer in place. The size, rate and layout
     * arguments are not read, since load already resampled the effects to the manager's own
     * format.
     */
    @Override
    public void onAudioBuffer(ByteBuffer byteBuffer, int size, int sampleRate, int channels, int bytesPerSample) {
        // With nothing queued or playing, the caller's audio is left untouched.
        if (playingEffects.size() == 0 && pendingPlayingEffects.size() == 0) {
            return;
        }
        // Drains the hand-off list from its end; the contains check keeps an effect queued twice
        // from being mixed twice.
        while (pendingPlayingEffects.size() > 0) {
            AudioEffect audioEffect = pendingPlayingEffects.remove(pendingPlayingEffects.size() - 1);
            if (!playingEffects.contains(audioEffect)) {
                playingEffects.add(audioEffect);
            }
        }
        // Chunk length follows the buffer's capacity, not the size argument.
        if (buffer == null || buffer.length != byteBuffer.capacity()) {
            buffer = new byte[byteBuffer.capacity()];
        }
        Iterator<AudioEffect> iterator = playingEffects.iterator();
        ByteBuffer mixBuffer = null;
        while (iterator.hasNext()) {
            AudioEffect audioEffect = iterator.next();
            // The do-while(false) wrapper lets a paused effect break out and be skipped while it
            // stays in the playing list for a later resume.
            do {
                if (audioEffect.getPlayingState() == AudioEffect.PLAYING_STATE_PAUSED) {
                    break;
                }
                int readSize = audioEffect.playAndGetData(buffer);
                // Zeroes the tail past the real data so that a short last chunk mixes as silence;
                // this clears the whole chunk when the effect returned 0.
                Arrays.fill(buffer, readSize, buffer.length, (byte) 0);
                // An effect that ran out of loops, was stopped or was unloaded is removed and
                // reported as finished, but its final chunk is still mixed below.
                if (audioEffect.getPlayingState() == AudioEffect.PLAYING_STATE_STOPPED || audioEffect.getLoadingState() == AudioEffect.LOAD_STATE_UNLOAD) {
                    iterator.remove();
                    handleEffectFinished(audioEffect.getEffectId());
                }
                // The first effect's chunk is copied as it is; later chunks are mixed into it as
                // 16-bit samples.
                if (mixBuffer == null) {
                    mixBuffer = ByteBuffer.allocate(buffer.length);
                    mixBuffer.put(buffer);
                } else {
                    AudioUtil.mixAsShort(buffer, mixBuffer);
                }
            } while (false);
        }
        // Stays null when every playing effect was paused.
        if (mixBuffer != null) {
            AudioUtil.mixAsShort(mixBuffer.array(), byteBuffer);
        }
    }

    @Override
    public int pauseAllEffects() {
        // Pause only changes effects that are playing; the others are left as they are, and the
        // call still returns 0.
        ReportUtil.appTask(ReportUtil.TAG.PAUSEALLEFFECTS, "effectSize", allEffects.size());
        for (AudioEffect audioEffect : allEffects.values()) {
            audioEffect.pause();
        }
        ReportUtil.appRes(ReportUtil.TAG.PAUSEALLEFFECTS, "code", 0);
        return 0;
    }

    @Override
    public int pauseEffect(int effectId) {
        ReportUtil.TAG tag = ReportUtil.TAG.PAUSEEFFECT;
        ReportUtil.appTask(tag, "effectId", effectId);
        AudioEffect audioEffect = allEffects.get(effectId);
        if (audioEffect == null) {
            ReportUtil.appError(tag, "code|msg", -1, "effect:" + effectId + " not exist");
            return -1;
        }
        audioEffect.pause();
        ReportUtil.appRes(tag, "effectId|code", effectId, 0);
        return 0;
    }

    @Override
    public int playEffect(int effectId, int loopCount, int volume) {
        ReportUtil.TAG tag = ReportUtil.TAG.PLAYEFFECT;
        ReportUtil.appTask(tag, "effectId|loopCount|volume", effectId, loopCount, volume);
        // Rejects an unknown id, a failed or still-running load, and any effect that is not
        // stopped, each with -1.
        AudioEffect audioEffect = allEffects.get(effectId);
        if (audioEffect == null) {
            ReportUtil.appError(tag, "code|msg", -1, "effect:" + effectId + " have not call preload");
            return -1;
        }
        int loadingState = audioEffect.getLoadingState();
        if (loadingState == AudioEffect.LOAD_STATE_FAILED) {
            ReportUtil.appError(tag, "code|msg", -1, "current effect:" + effectId + " LoadingState is " + loadingState);
            return -1;
        }
        loadingState = audioEffect.getLoadingState();
        if (loadingState == AudioEffect.LOAD_STATE_LOADING) {
            ReportUtil.appError(tag, "code|msg", -1, "current effect:" + effectId + " LoadingState is " + loadingState);
            return -1;
        }
        int playingState = audioEffect.getPlayingState();
        if (playingState != AudioEffect.PLAYING_STATE_STOPPED) {
            ReportUtil.appError(tag, "code|msg", -1, "current effect:" + effectId + " PlayingState is " + playingState);
            return -1;
        }

        // play() creates the AudioTrack, so the volume is set afterwards to reach the new track.
        // Only then is the effect handed to the audio thread.
        audioEffect.setLoopCount(loopCount);
        audioEffect.play();
        audioEffect.updateVolume(toFloatVolume(volume));
        // The effect starts sounding on the next onAudioBuffer call, not here.
        pendingPlayingEffects.add(audioEffect);
        ReportUtil.appRes(tag, "effectId|code", effectId, 0);
        return 0;
    }

    @Override
    public int preloadEffect(final String path, final int effectId, final ILoadingStateCallback callback) {
        ReportUtil.TAG tag = ReportUtil.TAG.PRELOADEFFECT;
        ReportUtil.appTask(tag, "path|effectId", path, effectId);

        final AudioEffect audioEffect;
        // The lock makes the duplicate check and the insert one step, so two preloads of the same
        // id cannot both succeed. Marking the effect LOADING before the insert keeps playEffect
        // from starting it mid-load.
        synchronized (allEffects) {
            if (allEffects.containsKey(effectId)) {
                ReportUtil.appError(tag, "effectId|code|msg", effectId, -1, "effect id " + effectId + " is already in use");
                return -1;
            }
            audioEffect = new AudioEffect(effectId, sampleRate, channelCount, audioFormat);
            audioEffect.markLoading();
            allEffects.put(effectId, audioEffect);
        }

        // Decoding blocks the handler thread until it ends. callback must be non-null and is
        // invoked on that thread with 0 or -1.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int code = audioEffect.load(context, path);
                callback.complete(code);
                if (code == 0) {
                    ReportUtil.appRes(ReportUtil.TAG.PRELOADEFFECT, "effectId|code", effectId, 0);
                } else {
                    ReportUtil.appError(ReportUtil.TAG.PRELOADEFFECT, "effectId|code|msg", effectId, code, "preloadEffect: " + effectId + " Failed");
                }
            }
        });
        // A return of 0 only means the load was queued; the real result arrives through the
        // callback.
        return 0;
    }

    @Override
    public int registerStateObserver(IStateObserver observer) {
        synchronized (stateObservers) {
            // Registering an observer that is already present returns -1.
            if (!stateObservers.contains(observer)) {
                stateObservers.add(observer);
                return 0;
            }
            return -1;
        }
    }

    public void release() {
        // Quitting the looper drops loads and notifications still queued on it. The effects are
        // unloaded but stay in the map.
        handler.getLooper().quit();
        unloadAllEffects();
    }

    @Override
    public int resumeAllEffects() {
        ReportUtil.appTask(ReportUtil.TAG.RESUMEALLEFFECTS, "effectSize", allEffects.size());
        // Resume only changes effects that are paused; the others are left as they are.
        for (AudioEffect audioEffect : allEffects.values()) {
            audioEffect.resume();
        }
        ReportUtil.appRes(ReportUtil.TAG.RESUMEALLEFFECTS, "code", 0);
        return 0;
    }

    @Override
    public int resumeEffect(int effectId) {
        ReportUtil.TAG tag = ReportUtil.TAG.RESUMEEFFECT;
        ReportUtil.appTask(tag, "effectId", effectId);
        AudioEffect audioEffect = allEffects.get(effectId);
        if (audioEffect == null) {
            ReportUtil.appError(tag, "code|msg", -1, "effect:" + effectId + " not exist");
            return -1;
        }
        // resume() returns -1 unless the effect is paused.
        int result = audioEffect.resume();
        if (result == 0) {
            ReportUtil.appRes(tag, "effectId|code", effectId, 0);
        } else {
            ReportUtil.appError(tag, "code|msg", result, "current effect:" + effectId + " PlayingState is " + audioEffect.playingState);
        }
        return result;
    }

    @Override
    public int setEffectVolume(int effectId, int volume) {
        ReportUtil.TAG tag = ReportUtil.TAG.SETEFFECTVOLUMEBYID;
        ReportUtil.appTask(tag, "effectId|volume", effectId, volume);
        AudioEffect audioEffect = allEffects.get(effectId);
        if (audioEffect == null) {
            ReportUtil.appError(tag, "code|msg", -1, "effect:" + effectId + " not exist");
            return -1;
        }
        // The volume applies at once to a playing track; otherwise it is stored and applied when
        // play() creates the track.
        audioEffect.updateVolume(toFloatVolume(volume));
        ReportUtil.appRes(tag, "effectId|code", effectId, 0);
        return 0;
    }

    @Override
    public int setEffectsVolume(int volume) {
        ReportUtil.appOperate(ReportUtil.TAG.SETEFFECTSVOLUME, "volume", volume);
        // Each effect's stored volume is reapplied so that the new shared scale reaches tracks
        // that are already playing.
        effectsVolume = toFloatVolume(volume);
        for (AudioEffect audioEffect : allEffects.values()) {
            audioEffect.updateVolume(audioEffect.getVolume());
        }
        return 0;
    }

    @Override
    public int stopAllEffects() {
        ReportUtil.appTask(ReportUtil.TAG.STOPALLEFFECTS, "effectSize", allEffects.size());
        // Stopped effects still in the playing list are removed by the next onAudioBuffer call,
        // which reports them as finished.
        for (AudioEffect audioEffect : allEffects.values()) {
            audioEffect.stop();
        }
        ReportUtil.appRes(ReportUtil.TAG.STOPALLEFFECTS, "code", 0);
        return 0;
    }

    @Override
    public int stopEffect(int effectId) {
        ReportUtil.TAG tag = ReportUtil.TAG.STOPEFFECT;
        ReportUtil.appTask(tag, "effectId", effectId);
        AudioEffect audioEffect = allEffects.get(effectId);
        if (audioEffect == null) {
            ReportUtil.appError(tag, "code|msg", -1, "effect:" + effectId + " not exist");
            return -1;
        }
        audioEffect.stop();
        ReportUtil.appRes(tag, "effectId|code", effectId, 0);
        return 0;
    }

    @Override
    public int unloadAllEffects() {
        ReportUtil.appTask(ReportUtil.TAG.UNLOADALLEFFECTS, "effectSize", allEffects.size());
        // The effects stay in the map under their ids, so preloadEffect rejects those ids until
        // unloadEffect removes them.
        for (AudioEffect audioEffect : allEffects.values()) {
            audioEffect.unload();
        }
        ReportUtil.appRes(ReportUtil.TAG.UNLOADALLEFFECTS, "code", 0);
        return 0;
    }

    @Override
    public int unloadEffect(int effectId) {
        ReportUtil.TAG tag = ReportUtil.TAG.UNLOADEFFECT;
        ReportUtil.appTask(tag, "effectId", effectId);
        // Removing the entry first frees the id for a later preloadEffect.
        AudioEffect audioEffect = allEffects.remove(effectId);
        if (audioEffect == null) {
            ReportUtil.appError(tag, "code|msg", -1, "effect:" + effectId + " not exist");
            return -1;
        }
        audioEffect.unload();
        ReportUtil.appRes(tag, "effectId|code", effectId, 0);
        return 0;
    }

    @Override
    public int unregisterStateObserver(IStateObserver observer) {
        synchronized (stateObservers) {
            // Returns -1 when the observer was not registered.
            return stateObservers.remove(observer) ? 0 : -1;
        }
    }

    /**
     * Holds one effect: its decoded PCM, a cursor through it, a loop count, a volume and its own
     * AudioTrack. The load and play constants overlap in value, so the two states must not be
     * compared with each other.
     */
    public class AudioEffect {
        public static final int LOAD_STATE_FAILED = 4;
        public static final int LOAD_STATE_LOADED = 3;
        public static final int LOAD_STATE_LOADING = 2;
        public static final int LOAD_STATE_UNLOAD = 1;
        public static final int PLAYING_STATE_PAUSED = 2;
        public static final int PLAYING_STATE_PLAYING = 3;
        public static final int PLAYING_STATE_STOPPED = 1;
        /**
         * Created by play() and released by stop(); every chunk read for mixing is also written
         * here.
         */
        private AudioTrack audioTrack;
        /**
         * Number of passes left to play.
         */
        private int loopCount = 1;
        private float volume = 1.0f;
        private int playingState = PLAYING_STATE_STOPPED;
        private int loadingState = LOAD_STATE_UNLOAD;
        private int effectId;
        private int sampleRate;
        private int channelCount;
        private int audioFormat;
        /**
         * Holds the whole clip in the manager's format; its position is the play cursor.
         */
        private ByteBuffer effectBuffer;
        /**
         * Number of bytes of valid data, used as the limit each time the cursor rewinds.
         */
        private int realBufferSize;

        public AudioEffect(int effectId, int sampleRate, int channelCount, int audioFormat) {
            this.effectId = effectId;
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.audioFormat = audioFormat;
        }

        /**
         * Copies the field so that a concurrent stop() cannot null it between the check and the
         * write, and ignores an IllegalStateException from a released track. On API 21 and above
         * the write does not block, so bytes the track cannot take are not retried.
         */
        private void appendToAudioTrack(byte[] bytes) {
            AudioTrack track = audioTrack;
            if (track == null) {
                return;
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    track.write(ByteBuffer.wrap(bytes), bytes.length, AudioTrack.WRITE_NON_BLOCKING);
                } else {
                    track.write(bytes, 0, bytes.length);
                }
            } catch (IllegalStateException e) {
            }
        }

        /**
         * Gives the bytes needed for a whole number of seconds: 2 channels at 48000 Hz, 2 bytes
         * per sample, over 3 seconds gives 576000.
         */
        private int calculateBufferSize(int duration, int sampleRate, int channelCount, int audioFormat) {
            return channelCount * sampleRate * AudioUtil.bytesPerSample(audioFormat) * duration;
        }

        /**
         * Puts the cursor at the start of the clip, with the limit at the end of the real data.
         */
        private void resetEffectBuffer() {
            effectBuffer.position(0);
            effectBuffer.limit(realBufferSize);
        }

        public int getEffectId() {
            return effectId;
        }

        public int getLoadingState() {
            return loadingState;
        }

        public int getPlayingState() {
            return playingState;
        }

        public float getVolume() {
            return volume;
        }

        public void markLoading() {
            loadingState = LOAD_STATE_LOADING;
        }

        /**
         * Runs on the loader thread and blocks it until decoding ends or the effect is unloaded.
         * Returns 0 only when the whole clip was decoded.
         */
        public int load(Context context, String path) {
            MediaAudioDecoder mediaAudioDecoder = new MediaAudioDecoder();
            boolean inited = mediaAudioDecoder.init(path, context);
            if (!inited) {
                loadingState = LOAD_STATE_FAILED;
                return -1;
            }
            // Whole seconds are truncated, so one extra second is allocated: a 2.7 s clip gives
            // seconds 2 and a 3 s buffer.
            int seconds = (int) (mediaAudioDecoder.getDurationUs() / 1000000);
            int decoderSampleRate = mediaAudioDecoder.getSampleRate();
            int decoderChannelCount = mediaAudioDecoder.getChannelCount();
            int decoderFormat = mediaAudioDecoder.getAudioFormat();
            final AudioResample audioResample = new AudioResample(decoderSampleRate, decoderChannelCount, decoderFormat, sampleRate, channelCount, audioFormat);
            effectBuffer = ByteBuffer.allocateDirect(calculateBufferSize(seconds + 1, sampleRate, channelCount, audioFormat));
            // Remembered so that the decoder callbacks can wake this thread.
            final Thread thread = Thread.currentThread();
            mediaAudioDecoder.setPcmAvailableListener(new OnPcmAvailableListener() {
                @Override
                public void onPcm(byte[] bytes, long presentationTimeUs) {
                    // An unload during decoding changes the state; the next chunk then wakes the
                    // loader instead of being stored.
                    if (loadingState == LOAD_STATE_LOADING) {
                        bytes = audioResample.resample(bytes);
                        if (bytes == null || bytes.length == 0) {
                            return;
                        }
                        effectBuffer.put(bytes);
                    } else {
                        // 放弃load
                        LockSupport.unpark(thread);
                    }
                }

                @Override
                public void onPcmEnd() {
                    // flip() makes the decoded bytes readable from the start, and their count
                    // becomes realBufferSize.
                    effectBuffer.flip();
                    realBufferSize = effectBuffer.limit();
                    if (loadingState == LOAD_STATE_LOADING) {
                        loadingState = LOAD_STATE_LOADED;
                    }
                    LockSupport.unpark(thread);
                }

                @Override
                public void onOneLoopEnd() {

                }
            });
            mediaAudioDecoder.start();
            // park can return without an unpark, so the state is checked again after each wake.
            while (loadingState == LOAD_STATE_LOADING) {
                LockSupport.park();
            }
            // The decoder is stopped and the resampler freed only after the loader wakes. A load
            // abandoned by an unload fails.
            mediaAudioDecoder.stop();
            audioResample.destroy();
            return loadingState == LOAD_STATE_LOADED ? 0 : -1;
        }

        /**
         * Only a playing effect can pause; any other state returns -1.
         */
        public int pause() {
            if (playingState == PLAYING_STATE_PLAYING) {
                playingState = PLAYING_STATE_PAUSED;
                return 0;
            }
            return -1;
        }

        public int play() {
            if (playingState == PLAYING_STATE_STOPPED) {
                // Each play creates a fresh AudioTrack; stop() releases it, here too the one left
                // by an effect that ended on its own.
                stop();
                audioTrack = AudioUtil.createAudioTrack(sampleRate, channelCount, audioFormat, AudioManager.STREAM_MUSIC);
                updateVolume(volume);
                playingState = PLAYING_STATE_PLAYING;
                return 0;
            }
            return -1;
        }

        /**
         * Copies the next chunk and returns the bytes of real data. Example: buffer 1920, 800
         * left, loopCount 2 copies 800 plus 1120 from the start and returns 1920, leaving
         * loopCount at 1. With loopCount 1 it returns 800, zeroes the rest and stops.
         */
        public int playAndGetData(byte[] buffer) {
            // When the effect is not playing, the buffer is left untouched and 0 is returned, so
            // the caller zeroes the whole chunk.
            if (playingState != PLAYING_STATE_PLAYING) {
                return 0;
            }
            int realReadSize;
            int remaining = effectBuffer.remaining();
            if (remaining < buffer.length) {
                effectBuffer.get(buffer, 0, remaining);
                realReadSize = remaining;
                resetEffectBuffer();
                // A loopCount of 0 or below still plays the clip once, because the decrement
                // already leaves it at or below 0.
                if (--loopCount > 0) {
                    effectBuffer.get(buffer, remaining, buffer.length - remaining);
                    realReadSize = buffer.length;
                } else {
                    Arrays.fill(buffer, remaining, buffer.length, (byte) 0);
                    playingState = PLAYING_STATE_STOPPED;
                }
            } else {
                realReadSize = buffer.length;
                effectBuffer.get(buffer);
            }
            // The chunk also goes to this effect's own AudioTrack, besides being returned for
            // mixing.
            appendToAudioTrack(buffer);
            return realReadSize;
        }

        public int resume() {
            // Only a paused effect can resume.
            if (playingState == PLAYING_STATE_PAUSED) {
                playingState = PLAYING_STATE_PLAYING;
                return 0;
            }
            return -1;
        }

        public void setLoopCount(int loopCount) {
            this.loopCount = loopCount;
        }

        /**
         * Returns -1 only when the effect is already stopped and has no track. Otherwise it
         * releases the track and rewinds the clip so the next play starts from the beginning.
         */
        public int stop() {
            if (playingState != PLAYING_STATE_STOPPED || audioTrack != null) {
                if (audioTrack != null) {
                    audioTrack.pause();
                    audioTrack.stop();
                    audioTrack.flush();
                    audioTrack.release();
                    audioTrack = null;
                }
                resetEffectBuffer();
                playingState = PLAYING_STATE_STOPPED;
                return 0;
            }
            return -1;
        }

        /**
         * The UNLOAD state makes onAudioBuffer drop the effect and makes a running load give up;
         * the decoded buffer is kept.
         */
        public int unload() {
            stop();
            loadingState = LOAD_STATE_UNLOAD;
            return 0;
        }

        /**
         * Stores the effect's own volume unscaled so that setEffectsVolume can reapply it.
         * Example: volume 0.8 with an effects volume of 50 gives 0.4, mapped into the track's
         * min-max range, which stays 0.4 for a range of 0 to 1.
         */
        public void updateVolume(float volume) {
            float tmpValue = volume * toFloatVolume(getEffectsVolume());
            float minVolume = AudioTrack.getMinVolume();
            float maxVolume = AudioTrack.getMaxVolume();
            tmpValue = minVolume + (maxVolume - minVolume) * tmpValue;
            if (audioTrack != null) {
                audioTrack.setStereoVolume(tmpValue, tmpValue);
            }
            this.volume = volume;
        }
    }
}

/*
 * Declares the engine's sound-effect controls. An effect is loaded from a path under an id chosen
 * by the caller, then played, paused, resumed, stopped and given a volume by that id, or for all
 * effects at once.
 */
package cn.rongcloud.rtc.api;

public interface IAudioEffectManager {

    int preloadEffect(String path, int effectId, ILoadingStateCallback callback);

    int unloadEffect(int effectId);

    int unloadAllEffects();

    int playEffect(int effectId, int loopCount, int volume);

    int pauseEffect(int effectId);

    int pauseAllEffects();

    int resumeEffect(int effectId);

    int resumeAllEffects();

    int stopEffect(int effectId);

    int stopAllEffects();

    int setEffectVolume(int effectId, int volume);

    int getEffectVolume(int effectId);

    int setEffectsVolume(int volume);

    int getEffectsVolume();

    int registerStateObserver(IStateObserver observer);

    int unregisterStateObserver(IStateObserver observer);

    /**
     * complete receives a code when loading ends, separately from the int that preloadEffect
     * returns at once.
     */
    interface ILoadingStateCallback {
        void complete(int code);
    }

    /**
     * Observers added through registerStateObserver get the id of each effect that finishes.
     */
    interface IStateObserver {
        void onEffectFinished(int effectId);
    }
}

/*
 * Declares the calls a client makes on the in-process voice service. They cover event, result and
 * recording callbacks, recording control, raw audio input, wake-up, opening with an id, closing,
 * voice wake-up switching and speech output.
 */
package api;

import app.aiui.AiuiManager;

import record.RecordListener;

/**
 * The in-process API of the voice service, implemented by MainService's binder.
 */
public interface ServiceApi {

    void setEventCallback(AiuiManager.EventCallback callback);

    void setRecordListener(RecordListener listener);

    void setResultCallback(AiuiManager.ResultCallback callbackMessage);

    void stopRecord();

    boolean isRecording();

    /**
     * AiuiServiceClient sends every frame that its record listener receives into this method.
     */
    void writeAudio(byte[] b);

    void wakeUp();

    void openAiui(String uuid);

    void closeAiui();

    void startRecord();

    void setVoiceWakeUp(boolean state);

    void speak(String text);
}

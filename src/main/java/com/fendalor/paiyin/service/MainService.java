/*
 * Bound Android service whose binder implements ServiceApi by delegating each call to the
 * AiuiManager and RecordManager singletons. onCreate hands AiuiManager the service as its context
 * and initializes RecordManager with a callback that starts recording as soon as the recorder
 * reports it is ready. onDestroy releases the recorder. Every bind receives the same binder, so
 * all clients share that one AIUI and recorder state.
 */
package com.fendalor.paiyin.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.aiui.AiuiManager;

import record.RecordListener;
import record.RecordManager;
import record.RecordStartCallback;

import api.ServiceApi;

public class MainService extends Service {

    /**
     * Not final, and exposed through getTag so that the anonymous callback in onCreate can log
     * under the same tag.
     */
    private static String TAG = "AiuiService";

    /**
     * Created once per service instance and returned by every onBind.
     */
    private ServiceBinder binder = new ServiceBinder();

    public static String getTag() {
        return TAG;
    }

    public class ServiceBinder extends Binder implements ServiceApi {


        @Override
        public void setEventCallback(AiuiManager.EventCallback callback) {
            AiuiManager.getInstance().setEventCallback(callback);
        }

        @Override
        public void setRecordListener(RecordListener listener) {
            RecordManager.getInstance().setRecordListener(listener);
        }

        @Override
        public void setResultCallback(AiuiManager.ResultCallback callbackMessage) {
            AiuiManager.getInstance().setResultCallback(callbackMessage);
        }

        @Override
        public void stopRecord() {
            RecordManager.getInstance().stopRecord();
        }

        @Override
        public boolean isRecording() {
            return RecordManager.getInstance().isRecording();
        }

        @Override
        public void writeAudio(byte[] b) {
            AiuiManager.getInstance().sendAudioData(b);
        }

        @Override
        public void wakeUp() {
            AiuiManager.getInstance().wakeUp();
        }

        @Override
        public void openAiui(String uuid) {
            // Opening passes the uuid to AiuiManager.init, and closing calls destroy, so open and
            // close map onto init and destroy of the AIUI session.
            AiuiManager.getInstance().init(uuid);
        }

        @Override
        public void closeAiui() {
            AiuiManager.getInstance().destroy();
        }

        @Override
        public void startRecord(){
            RecordManager.getInstance().startRecord();
        }

        @Override
        public void setVoiceWakeUp(boolean state){
            // Voice wake-up is toggled through AiuiManager's setIsInitVTN flag.
            AiuiManager.getInstance().setIsInitVTN(state);
        }

        @Override
        public void speak(String text){
            // hand the recorder's audio session to AIUI before speaking
            int sid = RecordManager.getInstance().getAudioSessionId();
            AiuiManager.getInstance().setAudioSessionId(sid);
            AiuiManager.getInstance().speak(text);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(getTag(), "【onBind】");
        return binder;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "【onCreate】");
        // Set first, before RecordManager starts anything, so that AiuiManager has a context
        // before it is used.
        AiuiManager.getInstance().setContext(this);
        // Recording starts by itself once onReady fires; clients do not need to call startRecord.
        RecordManager.getInstance().init(this, new RecordStartCallback() {
            @Override
            public void onReady() {
                Log.e(MainService.getTag(), "开始录音");
                RecordManager.getInstance().startRecord();
            }
        });
    }


    @Override
    public void onDestroy() {
        Log.e(TAG, "【onDestroy】");
        // The recorder is released before the base class tears down the service.
        RecordManager.getInstance().release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "【onStartCommand】");
        // Only logs, and returns the base class's default start mode unchanged.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "【onUnbind】");
        // The base implementation returns false, so onRebind is not called when clients bind
        // again.
        return super.onUnbind(intent);
    }
}

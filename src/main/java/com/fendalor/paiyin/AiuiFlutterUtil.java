/*
 * Bridges a Flutter method channel and an AIUI voice service in both directions: calls arriving
 * from Dart are forwarded to the service returned by AiuiServiceClient, and broadcasts from the
 * AIUI library are turned into channel invocations back to Dart. One shared instance holds the
 * channel, a weak reference to the activity and an initialized flag. init has to run before
 * anything else, because it registers the broadcast receiver for eight event actions and then
 * builds the channel through setupChannel. The receiver and the call handler both go through the
 * same channel field.
 */
package com.fendalor.paiyin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import client.AiuiServiceClient;

public class AiuiFlutterUtil {

    private static final String CHANNEL_NAME = "com.fendalor.paiyin.aiui";
    public MethodChannel channel;
    private static final String TAG = "AiuiFlutterUtil";
    /**
     * Created eagerly and the constructor is private, so getInstance is the only way to obtain it,
     * and every caller shares the channel and flag.
     */
    private static final AiuiFlutterUtil instance = new AiuiFlutterUtil();
    /**
     * Held weakly so this long-lived singleton does not keep the Activity from being garbage
     * collected.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Set to true by init; nothing in this class sets it back to false.
     */
    public boolean initialized = false;

    private AiuiFlutterUtil() {
    }

    public static AiuiFlutterUtil getInstance(){
        return instance;
    }

    public void closeAiui(){
        AiuiServiceClient.getInstance().getService().closeAiui();
    }

    public void init(Context context, FlutterEngine flutterEngine){
        // The cast requires init to receive an Activity as its context; any other Context type
        // throws ClassCastException here.
        this.activityRef = new WeakReference<>((Activity) context);
        this.initialized = true;
        AIUIReceiver receiver = new AIUIReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.paiyin.aiuilib.event.init");
        filter.addAction("com.paiyin.aiuilib.event.iat");
        filter.addAction("com.paiyin.aiuilib.event.nlp");
        filter.addAction("com.paiyin.aiuilib.event.tts");
        filter.addAction("com.paiyin.aiuilib.event.state.ready");
        filter.addAction("com.paiyin.aiuilib.event.state.working");
        filter.addAction("com.paiyin.aiuilib.event.weakup");
        filter.addAction("com.paiyin.aiuilib.event.state.open_close");
        // From API 33 the flag RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this
        // receiver; older versions use the two-argument overload, which has no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        this.setupChannel(flutterEngine);
    }

    public void setupChannel(FlutterEngine flutterEngine) {
        // The Dart side must open a channel with exactly this name on the same engine, or calls in
        // either direction are not delivered.
        channel = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL_NAME);
        channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                Log.e(TAG, call.method + " " + call.arguments);
                // Each method name is tested separately; the spelling "weakUp" must match what
                // Dart sends.
                if(call.method.equals("weakUp")){
                    wakeUp();
                }

                if(call.method.equals("openAiui")){
                    // toString is called on the arguments, so openAiui, voiceSpeak and voiceWeakUp
                    // expect a non-null argument.
                    openAiui(call.arguments.toString());
                }

                if(call.method.equals("voiceSpeak")){
                    speak(call.arguments.toString());
                }

                if(call.method.equals("voiceWeakUp")){
                    // Only the string "1" turns voice wake-up on; for example "0" or "true" both
                    // turn it off.
                    if(call.arguments.toString().equals("1")){
                        setVoiceWakeUp(true);
                    }else{
                        setVoiceWakeUp(false);
                    }
                }

                if(call.method.equals("closeAiui")){
                    closeAiui();
                }
            }
        });
    }

    public void openAiui(String uuid){
        AiuiServiceClient.getInstance().getService().openAiui(uuid);
    }

    /**
     * Not reachable from the channel handler; raw audio bytes go straight to the service.
     */
    public void writeAudio(byte[] bytes){
        AiuiServiceClient.getInstance().getService().writeAudio(bytes);
    }

    public void speak(String text){
        AiuiServiceClient.getInstance().getService().speak(text);
    }

    public void setVoiceWakeUp(boolean state){
        AiuiServiceClient.getInstance().getService().setVoiceWakeUp(state);
    }

    public void wakeUp(){
        AiuiServiceClient.getInstance().getService().wakeUp();
    }


    /**
     * An inner class rather than a static one, so it can reach the outer channel field to push
     * events to Dart.
     */
    public class AIUIReceiver extends BroadcastReceiver {
        private static final String TAG = "AIUIReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "接收到广播" + intent.getAction());
            // The init action is only logged, and the wake-up, ready and working states are sent
            // to Dart with an empty string argument.
            if(intent.getAction() == "com.paiyin.aiuilib.event.init") {
                Log.i(TAG, "AIUI初始化完成");
            }else if(intent.getAction() == "com.paiyin.aiuilib.event.weakup"){
                channel.invokeMethod("aiuiWeakUp", "");
            } else if(intent.getAction() == "com.paiyin.aiuilib.event.state.ready"){
                channel.invokeMethod("aiuiReady", "");
            } else if(intent.getAction() == "com.paiyin.aiuilib.event.state.working"){
                channel.invokeMethod("aiuiWorking", "");
            } else if (intent.getAction() == "com.paiyin.aiuilib.event.iat") {
                // The iat, nlp and tts actions each forward the string extra "aiui_event", which
                // is null if the sender left it out.
                String event = intent.getStringExtra("aiui_event");
                Log.e(TAG, "接收到广播数据" + event);
                channel.invokeMethod("aiuiIAT", event);
            } else if (intent.getAction() == "com.paiyin.aiuilib.event.nlp") {
                String event = intent.getStringExtra("aiui_event");
                Log.e(TAG, "接收到广播数据" + event);
                channel.invokeMethod("aiuiNLP", event);
            } else if (intent.getAction() == "com.paiyin.aiuilib.event.tts") {
                String event = intent.getStringExtra("aiui_event");
                Log.e(TAG, "接收到广播数据" + event);
                channel.invokeMethod("aiuiTTS", event);
            } else if (intent.getAction() == "com.paiyin.aiuilib.event.state.open_close") {
                // A missing extra reads as false, so Dart then receives aiuiCanUse with false.
                boolean event = intent.getBooleanExtra("aiui_event", false);
                Log.e(TAG, "接收到广播数据" + event);
                channel.invokeMethod("aiuiCanUse", event);
            }

        }
    }
}

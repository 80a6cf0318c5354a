/*
 * Sets up everything outside the app for the paiyin tests and then starts it. The microphone
 * source is installed and the permission granted before MainActivity starts, and MainService is
 * registered for binding so the app's bindService reaches it. Calls from Dart go in through
 * call(), and the app's calls back to Dart are queued in fromApp. Both call() and next() run the
 * main looper, because work the app posts there only runs when a test idles it.
 */
package com.fendalor.paiyin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.fendalor.paiyin.service.MainService;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Plays Android and Dart around the app under Robolectric: the microphone gives 20 ms frames of silence at real
 * time, the system binds MainService when the app asks, and each call the app makes to Dart is queued.
 */
class AppHost {
    /**
     * Method channel name that tests and Start use to send Dart calls to the app.
     */
    static final String CHANNEL = "com.fendalor.paiyin.aiui";
    /**
     * Largest number of bytes one microphone read returns; each read also sleeps 20 ms.
     */
    static final int FRAME_BYTES = 640;

    final ActivityController<MainActivity> activity;
    final ServiceController<MainService> service;
    final DartExecutor dart;
    /**
     * Filled by the Dart listener and drained by next(); it is a blocking queue so that calls
     * added from any thread are seen by the test thread.
     */
    final LinkedBlockingQueue<MethodCall> fromApp = new LinkedBlockingQueue<>();

    AppHost() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // The read never exceeds 640 bytes and writes nothing into audioData, so the
                // caller gets back the buffer contents it passed in.
                int size = Math.min(sizeInBytes, FRAME_BYTES);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the recording thread can see that it was
                    // interrupted.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so the app's permission check already passes when
        // it starts recording.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        service = Robolectric.buildService(MainService.class).create();
        // Registers the binder that the already-created service returns, so a bindService for
        // MainService is answered with it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MainService.class), service.get().onBind(new Intent()));
        // setup() takes the activity through create, start and resume before the Flutter engine is
        // read.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        dart = activity.get().getFlutterEngine().getDartExecutor();
        dart.setDartListener((channel, call) -> fromApp.add(call));
        // Runs whatever the app posted to the main looper during start-up.
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void call(String method, Object arguments) {
        // The looper is idled after the call so the app's handler, and anything it posts, runs
        // before call() returns.
        dart.callApp(CHANNEL, method, arguments);
        idle();
    }

    /**
     * Idles the looper before each 10 ms poll, since the app may post its reply to the main
     * thread; returns null if nothing arrives before the timeout.
     */
    MethodCall next(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            idle();
            MethodCall call = fromApp.poll(10, TimeUnit.MILLISECONDS);
            if (call != null) {
                return call;
            }
        }
        return null;
    }

    /**
     * Calls with other method names are dropped, not kept. The method fails only after 5 seconds
     * pass with no call at all, so a steady stream of other calls keeps it waiting.
     */
    MethodCall next(String method) throws InterruptedException {
        MethodCall call;
        while ((call = next(5000)) != null) {
            if (call.method.equals(method)) {
                return call;
            }
        }
        throw new AssertionError("no " + method + " from the app");
    }

    void stop() {
        // The activity is paused, stopped and destroyed before the service it may be bound to.
        activity.pause().stop().destroy();
        service.destroy();
    }
}

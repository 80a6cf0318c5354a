/*
 * Runs one scripted wrapper session as a JUnit test that main can also start. Each listener
 * callback records a named step, and the script blocks on that step before its next wrapper call,
 * so the calls never overlap. A step that never arrives makes RtcHost.await fail, which fails the
 * run with a nonzero exit.
 */
package cn.rongcloud.rtc.example;

import cn.rongcloud.rtc.RtcHost;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWMediaType;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWRole;
import cn.rongcloud.rtc.wrapper.core.IRTCEngineForInternal;
import cn.rongcloud.rtc.wrapper.core.wrapper.RTCRoomWrapper;
import cn.rongcloud.rtc.wrapper.listener.IRCRTCIWListener;
import cn.rongcloud.rtc.wrapper.setup.RCRTCIWAudioSetup;
import cn.rongcloud.rtc.wrapper.setup.RCRTCIWRoomSetup;
import cn.rongcloud.rtc.wrapper.setup.RCRTCIWVideoSetup;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's wrapper API in one session, under Robolectric against the stand-ins (IM server with its room server,
 * media server): "alice" joins a meeting room through RTCRoomWrapper and publishes her microphone; "bob" (driven
 * through the stand-ins) joins and publishes audio and video; alice sees his stream, subscribes it, and leaves.
 */
public class RoomExample {

    public static void main(String[] args) {
        // Request.aClass runs the nested Session class through JUnitCore, so its
        // RobolectricTestRunner annotation is honored when started from main.
        Result result = new JUnitCore().run(Request.aClass(Session.class));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Every failure trace is printed first; the exit status is 0 only when all tests passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        /**
         * Names of the steps reached so far; a concurrent set because the listener adds to it
         * while waitFor reads it, possibly on different threads.
         */
        private final Set<String> done = ConcurrentHashMap.newKeySet();
        /**
         * Assigned before joinRoom and read by the listener in onRemotePublished, so it is set
         * before any remote publish can arrive.
         */
        private RTCRoomWrapper room;

        @Test
        public void run() throws Exception {
            RtcHost host = new RtcHost("alice");
            IRCRTCIWListener listener = new IRCRTCIWListener() {
                @Override
                public void onRoomJoined(int code, String message) {
                    step("joined", "alice joined room1, code " + code);
                }

                @Override
                public void onPublished(RCRTCIWMediaType type, int code, String message) {
                    step("published", "alice published " + type + ", code " + code);
                }

                @Override
                public void onUserJoined(String userId) {
                    System.out.println(userId + " joined");
                }

                @Override
                public void onRemotePublished(String userId, RCRTCIWMediaType type) {
                    System.out.println(userId + " published " + type + ", subscribing");
                    // Subscribes only the user and type just announced; with bob publishing audio
                    // and video this can run once per type, and the first onSubscribed already
                    // ends the wait.
                    room.subscribeByUids(Collections.singletonList(userId), type, false);
                }

                @Override
                public void onSubscribed(String userId, RCRTCIWMediaType type, int code, String message) {
                    step("subscribed", "alice subscribed " + userId + " " + type + ", code " + code);
                }

                @Override
                public void onRoomLeft(int code, String message) {
                    step("left", "alice left room1, code " + code);
                }
            };
            // The wrapper gets its engine and listener through IRTCEngineForInternal; here the
            // engine is the RCRTCEngine singleton.
            room = new RTCRoomWrapper(new IRTCEngineForInternal() {
                @Override
                public RCRTCEngine getRTCEngine() {
                    return RCRTCEngine.getInstance();
                }

                @Override
                public IRCRTCIWListener getListener() {
                    return listener;
                }
            }, new RCRTCIWAudioSetup(), new RCRTCIWVideoSetup(false));

            room.joinRoom("room1", new RCRTCIWRoomSetup(RCRTCIWRole.MEETING_MEMBER, null));
            // Blocks until onRoomJoined has recorded "joined", so publish never starts before the
            // join is acknowledged.
            waitFor("joined");
            room.publish(RCRTCIWMediaType.AUDIO);
            waitFor("published");
            host.remoteJoin("room1", "bob");
            // bob is driven through the host, not the wrapper; his audio and video announcements
            // reach alice's listener as onRemotePublished.
            host.remotePublish("room1", "bob", "RongCloudRTC", false, "audio", "video");
            waitFor("subscribed");
            room.leaveRoom();
            waitFor("left");
            host.close();
        }

        private void step(String name, String text) {
            System.out.println(text);
            // The step is added after printing, so waitFor returns only once the line is out.
            done.add(name);
        }

        private void waitFor(String name) {
            // A missing step maps to null so await keeps polling; true ends the wait.
            RtcHost.await(() -> done.contains(name) ? true : null);
        }
    }
}

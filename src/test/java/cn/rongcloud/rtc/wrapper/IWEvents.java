/*
 * Listener and engine source handed to RTCRoomWrapper in the wrapper tests. Each callback builds
 * its line from its own method name, read off the stack, and its arguments, leaving out the
 * message text. Tests then call await with an expected line, which drains the queue in order until
 * it finds that line, or assertQuiet to check nothing further arrives. Lines are compared by exact
 * string equality, so each argument's text form is part of what tests match.
 */
package cn.rongcloud.rtc.wrapper;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.rongcloud.rtc.RtcHost;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWMediaType;
import cn.rongcloud.rtc.wrapper.core.IRTCEngineForInternal;
import cn.rongcloud.rtc.wrapper.listener.IRCRTCIWListener;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The wrapper's caller: hands the engine and this listener to RTCRoomWrapper and queues each callback as one line
 * ("onPublished AUDIO 0").
 */
public class IWEvents extends IRCRTCIWListener implements IRTCEngineForInternal {
    /**
     * Filled by callbacks on whatever thread the wrapper uses and polled by the test thread;
     * LinkedBlockingQueue is thread-safe for both.
     */
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Package-visible and volatile: a replacement set by a test in this package is seen by
     * getRTCEngine on any thread.
     */
    volatile RCRTCEngine engine = RCRTCEngine.getInstance();

    @Override
    public RCRTCEngine getRTCEngine() {
        return engine;
    }

    @Override
    public IRCRTCIWListener getListener() {
        return this;
    }

    /** Waits for the event (running the main looper), dropping the events before it; fails after a timeout. */
    public void await(String event) {
        // Records the lines skipped over, used only in the failure message.
        StringBuilder seen = new StringBuilder();
        try {
            RtcHost.await(() -> {
                String e;
                // Each poll drains everything queued so far; skipped lines are gone for later
                // awaits, so awaits must follow the order the events occur in.
                while ((e = events.poll()) != null) {
                    if (e.equals(event)) {
                        // Stops at the first match; lines after it stay queued for the next await.
                        return true;
                    }
                    seen.append(e).append("; ");
                }
                // No match yet: null keeps RtcHost.await polling.
                return null;
            });
        } catch (AssertionError e) {
            // Replaces await's timeout error with one listing what did arrive, e.g. "no onRoomLeft
            // 0 after: onUserJoined bob; ".
            throw new AssertionError("no " + event + " after: " + seen);
        }
    }

    /** Runs the main looper a while and checks no callback came. */
    public void assertQuiet() throws InterruptedException {
        // 40 rounds of an idle looper and a 5 ms sleep give late callbacks about 200 ms to show
        // up.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Only the head is checked, yet any queued line fails, including one that arrived earlier
        // and was never awaited.
        assertNull(events.poll());
    }

    private void add(Object... parts) {
        // Stack index 0 is getStackTrace and 1 is add, so 2 is the callback that called add;
        // onPublished(AUDIO, 0, ...) yields "onPublished AUDIO 0". This holds only while each
        // callback calls add directly.
        StringBuilder b = new StringBuilder(Thread.currentThread().getStackTrace()[2].getMethodName());
        for (Object part : parts) {
            // Parts become text through append(Object): ints in decimal, booleans as true or
            // false, enums by toString.
            b.append(' ').append(part);
        }
        events.add(b.toString());
    }

    @Override
    public void onRoomJoined(int code, String message) {
        // The message argument is never added, here or below, so tests match on codes only.
        add(code);
    }

    @Override
    public void onRoomLeft(int code, String message) {
        add(code);
    }

    @Override
    public void onUserJoined(String userId) {
        add(userId);
    }

    @Override
    public void onUserLeft(String userId) {
        add(userId);
    }

    @Override
    public void onRemotePublished(String userId, RCRTCIWMediaType type) {
        // Type follows the user id, e.g. "onRemotePublished bob AUDIO".
        add(userId, type);
    }

    @Override
    public void onRemoteUnpublished(String userId, RCRTCIWMediaType type) {
        add(userId, type);
    }

    @Override
    public void onRemoteCustomStreamPublished(String userId, String tag) {
        add(userId, tag);
    }

    @Override
    public void onRemoteStateChanged(String userId, RCRTCIWMediaType type, boolean disabled) {
        // The disabled flag comes last, after user id and type.
        add(userId, type, disabled);
    }

    @Override
    public void onRemoteLiveMixPublished(RCRTCIWMediaType type) {
        add(type);
    }

    @Override
    public void onPublished(RCRTCIWMediaType type, int code, String message) {
        add(type, code);
    }

    @Override
    public void onUnpublished(RCRTCIWMediaType type, int code, String message) {
        add(type, code);
    }

    @Override
    public void onSubscribed(String userId, RCRTCIWMediaType type, int code, String message) {
        add(userId, type, code);
    }

    @Override
    public void onUnsubscribed(String userId, RCRTCIWMediaType type, int code, String message) {
        add(userId, type, code);
    }

    @Override
    public void onCustomStreamPublished(String tag, int code, String message) {
        add(tag, code);
    }

    @Override
    public void onCustomStreamUnpublished(String tag, int code, String message) {
        add(tag, code);
    }

    @Override
    public void onCustomStreamPublishFinished(String tag) {
        add(tag);
    }

    @Override
    public void onCustomStreamSubscribed(String userId, String tag, int code, String message) {
        // User id, tag, then code, in the order of the parameters.
        add(userId, tag, code);
    }

    @Override
    public void onCustomStreamUnsubscribed(String userId, String tag, int code, String message) {
        add(userId, tag, code);
    }

    @Override
    public void onLiveMixSubscribed(RCRTCIWMediaType type, int code, String message) {
        add(type, code);
    }

    @Override
    public void onLiveMixUnsubscribed(RCRTCIWMediaType type, int code, String message) {
        add(type, code);
    }

    @Override
    public void onLiveCdnAdded(String url, int code, String message) {
        // The URL is part of the line, so an await must give it exactly.
        add(url, code);
    }

    @Override
    public void onLiveCdnRemoved(String url, int code, String message) {
        add(url, code);
    }

    @Override
    public void onLiveMixLayoutModeSet(int code, String message) {
        add(code);
    }

    @Override
    public void onLiveMixRenderModeSet(int code, String message) {
        add(code);
    }

    @Override
    public void onLiveMixAudioBitrateSet(int code, String message) {
        add(code);
    }

    @Override
    public void onLiveMixCustomLayoutsSet(int code, String message) {
        add(code);
    }

    @Override
    public void onLiveMixCustomAudiosSet(int code, String message) {
        add(code);
    }

    @Override
    public void onLiveMixVideoBitrateSet(boolean tiny, int code, String message) {
        // The tiny flag comes first, so a small-stream result reads "onLiveMixVideoBitrateSet true
        // 0".
        add(tiny, code);
    }

    @Override
    public void onLiveMixVideoFpsSet(boolean tiny, int code, String message) {
        add(tiny, code);
    }

    @Override
    public void onLiveMixVideoResolutionSet(boolean tiny, int code, String message) {
        add(tiny, code);
    }
}

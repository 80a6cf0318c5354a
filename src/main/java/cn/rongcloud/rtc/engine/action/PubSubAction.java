/*
 * Base of the queued publish / subscribe steps. A subclass's execute() passes getCallback() to the
 * work it starts. That one shared callback forwards the outcome at most once to the caller's
 * callback, then tells the attached queue to start the next action.
 */
package cn.rongcloud.rtc.engine.action;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;

import java.util.List;

/**
 * One publish / subscribe step run by a PubSubActionQueue. execute() starts the work and hands
 * getCallback() to it; that callback passes the outcome to the caller's callback and lets the
 * queue run the next action.
 */
public abstract class PubSubAction {

    private final int action;
    private final List streams;
    private final Object extra;
    private final IRCRTCFailedCallback callback;
    private PubSubActionQueue queue;
    /**
     * Set once by finish(); after that, no outcome is forwarded.
     */
    private boolean finished;

    private final IRCRTCResultDataCallback<Object> resultCallback = new IRCRTCResultDataCallback<Object>() {
        @Override
        public void onSuccess(Object data) {
            // finish() lets only the first outcome through. A callback fired twice, or a success
            // after a failure, neither reaches the caller again nor advances the queue a second
            // time.
            if (!finish()) {
                return;
            }
            // The caller's callback type decides the form. A data callback receives the data, a
            // plain result callback gets onSuccess() without it, and a callback that is neither
            // gets nothing on success.
            if (callback instanceof IRCRTCResultDataCallback) {
                ((IRCRTCResultDataCallback) callback).onSuccess(data);
            } else if (callback instanceof IRCRTCResultCallback) {
                ((IRCRTCResultCallback) callback).onSuccess();
            }
            // The queue is advanced after the caller is notified, so the caller's callback runs
            // before the next action starts.
            next();
        }

        @Override
        public void onFailed(RTCErrorCode errorCode) {
            if (!finish()) {
                return;
            }
            if (callback != null) {
                callback.onFailed(errorCode);
            }
            next();
        }
    };

    public PubSubAction(int action, List streams, IRCRTCFailedCallback callback) {
        this(action, streams, null, callback);
    }

    public PubSubAction(int action, List streams, Object extra, IRCRTCFailedCallback callback) {
        this.action = action;
        this.streams = streams;
        this.extra = extra;
        this.callback = callback;
    }

    public abstract void execute();

    public int getAction() {
        return action;
    }

    public List getStreams() {
        return streams;
    }

    public Object getExtra() {
        return extra;
    }

    /**
     * Always this action's internal callback, never the caller's; passing it on is what keeps the
     * queue moving.
     */
    public IRCRTCResultDataCallback getCallback() {
        return resultCallback;
    }

    /**
     * Set by the queue when the action is offered; without it, finishing the action starts
     * nothing.
     */
    void attach(PubSubActionQueue queue) {
        this.queue = queue;
    }

    /**
     * Synchronized so two outcomes arriving on different threads cannot both see finished as
     * false.
     */
    private synchronized boolean finish() {
        if (finished) {
            return false;
        }
        finished = true;
        return true;
    }

    private void next() {
        PubSubActionQueue q = queue;
        if (q != null) {
            q.onActionFinished(this);
        }
    }

    @Override
    public String toString() {
        return "PubSubAction{action=" + action + ", streams=" + (streams == null ? 0 : streams.size()) + '}';
    }
}

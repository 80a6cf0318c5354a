/*
 * Serial queue for publish / subscribe work. offer() appends an action, and runNext() starts one
 * only when none is running. An action ends when its shared callback reports an outcome, which
 * calls onActionFinished and starts the next queued action. current and the list are only touched
 * under the queue's lock, while execute() is called outside it, so a slow action does not hold the
 * lock.
 */
package cn.rongcloud.rtc.engine.action;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.engine.InRoomState;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.LinkedList;
import java.util.List;

/**
 * Runs publish / subscribe actions one at a time, on the engine thread: the next action starts
 * when the running one reports its outcome through its callback.
 * <p>
 * Numbered actions are run on the in-room state: 1 publish, 2 unpublish, 3 subscribe,
 * 4 resubscribe, 5 unsubscribe (extra: exchange flag, true when absent), 6 switch tiny/normal
 * (extra: tiny flag), 7 exchange video size, 8 renegotiate after joining an other room,
 * 9 unsubscribe the streams of an other room being left, 10 renegotiate after an audio change.
 */
public class PubSubActionQueue {

    private static final String TAG = "PubSubActionQueue";
    private static final int ACTION_PUBLISH = 1;

    /**
     * May be null when built with the no-argument constructor; every InRoomAction then fails with
     * ILLEGALSTATE.
     */
    private final InRoomState inRoomState;
    private final LinkedList<PubSubAction> actions = new LinkedList<>();
    /**
     * The running action, or null when idle; a non-null value stops runNext from starting another.
     */
    private PubSubAction current;

    public PubSubActionQueue() {
        this(null);
    }

    public PubSubActionQueue(InRoomState inRoomState) {
        this.inRoomState = inRoomState;
    }

    public void offer(int action, List streams, IRCRTCFailedCallback callback) {
        offer(new InRoomAction(action, streams, null, callback));
    }

    public void offer(int action, List streams, Object extra, IRCRTCFailedCallback callback) {
        offer(new InRoomAction(action, streams, extra, callback));
    }

    public void offer(int action, List streams, IRCRTCFailedCallback callback, Object extra, boolean otherRoom) {
        offer(new InRoomAction(action, streams, extra, callback));
    }

    public void offer(PubSubAction action) {
        if (action == null) {
            return;
        }
        // Attaching and adding happen under the lock. If an action is already running, the new one
        // just waits its turn.
        synchronized (this) {
            action.attach(this);
            actions.add(action);
            if (current != null) {
                return;
            }
        }
        // runNext checks current again under the lock, so two threads offering at once still start
        // only one action.
        runNext();
    }

    public boolean hasPubAction() {
        synchronized (this) {
            // Both the running action and the waiting ones are checked, so a publish counts from
            // offer until its outcome is reported.
            if (current != null && current.getAction() == ACTION_PUBLISH) {
                return true;
            }
            for (PubSubAction action : actions) {
                if (action.getAction() == ACTION_PUBLISH) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Drops the waiting actions and forgets the running one; a late outcome of it no longer starts
     * anything.
     */
    public synchronized void clear() {
        // A running action may still reach its caller's callback after this; only the queue
        // ignores that outcome.
        actions.clear();
        current = null;
    }

    void onActionFinished(PubSubAction action) {
        synchronized (this) {
            // Outcomes from an action that is not current, such as one dropped by clear(), are
            // ignored so they cannot start a second action in parallel.
            if (action != current) {
                return;
            }
            current = null;
        }
        runNext();
    }

    private void runNext() {
        PubSubAction next;
        synchronized (this) {
            if (current != null || actions.isEmpty()) {
                return;
            }
            // poll takes from the head, so actions run in the order offered.
            next = actions.poll();
            current = next;
        }
        // A runtime exception from execute becomes an UnknownError outcome through the action's
        // own callback. That notifies the caller and frees current; without it, the queue would
        // stay blocked.
        try {
            next.execute();
        } catch (RuntimeException e) {
            FinLog.e(TAG, "execute " + next + " failed: " + e);
            next.getCallback().onFailed(RTCErrorCode.UnknownError);
        }
    }

    private class InRoomAction extends PubSubAction {

        InRoomAction(int action, List streams, Object extra, IRCRTCFailedCallback callback) {
            super(action, streams, extra, callback);
        }

        @Override
        public void execute() {
            // Read once into a local. A null state fails the action at once, which also advances
            // the queue.
            InRoomState state = inRoomState;
            if (state == null) {
                getCallback().onFailed(RTCErrorCode.ILLEGALSTATE);
                return;
            }
            Object extra = getExtra();
            switch (getAction()) {
                case ACTION_PUBLISH:
                    state.publishStreams(getStreams(), getCallback());
                    break;
                case 2:
                    state.unpublishedStreams(getStreams(), getCallback());
                    break;
                case 3:
                    state.subscribeStreams(getStreams(), getCallback());
                    break;
                case 4:
                    state.resubscribeStreams(getCallback());
                    break;
                case 5:
                case 9:
                    // Action 9 shares the unsubscribe path with 5. The flag is true unless extra
                    // is a Boolean: null or a non-Boolean extra gives true, and Boolean.FALSE
                    // gives false.
                    state.unsubscribeStreams(getStreams(), !(extra instanceof Boolean) || (Boolean) extra,
                            "", getCallback());
                    break;
                case 6:
                    // Only Boolean.TRUE selects tiny; null or any other value gives false.
                    state.switchStream(Boolean.TRUE.equals(extra), getStreams(), getCallback());
                    break;
                case 7:
                    state.exchangeVideoSize(getCallback());
                    break;
                case 8:
                    state.joinOtherExchangeRemoteSDP(getCallback());
                    break;
                case 10:
                    state.reExchangeSDP(getCallback());
                    break;
                default:
                    FinLog.e(TAG, "unknown action " + getAction());
                    // An unknown action number fails with a parameter error, which still advances
                    // the queue.
                    getCallback().onFailed(RTCErrorCode.RongRTCCodeParameterError);
                    break;
            }
        }
    }
}

/*
 * States are registered as a tree of StateInfo nodes keyed by the State object. start posts an
 * init message to the front of the queue, and the first message handled enters the initial state's
 * chain from the root down. From then on all handling, entering and exiting runs on the
 * HandlerThread, while sendMessage, deferMessage and transitionTo may be called from any thread.
 * The active flags on the nodes mark the current chain, which is how a transition finds the common
 * ancestor.
 */
package cn.rongcloud.rtc.stateMachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hierarchical state machine running on its own HandlerThread. A message goes to the current
 * state and then to its ancestors until one returns true; otherwise it goes to the unhandled
 * listener. Transitions requested while a message is handled take effect when it returns: the
 * states up to the common ancestor exit, the new ones enter, and the deferred messages are put back
 * at the front of the queue in their original order.
 */
public class StateMachine {
    private static final String TAG = "StateMachine";
    /**
     * SM_OBJ marks the machine's own control messages, so an app message that happens to use what
     * -1 or -2 still reaches the states.
     */
    private static final Object SM_OBJ = new Object();
    private static final int SM_INIT = -1;
    private static final int SM_TRANSITION = -2;

    private final String mName;
    private final HandlerThread mThread;
    private final SmHandler mHandler;
    private final Map<State, StateInfo> mStates = new HashMap<>();
    private final List<Message> mDeferredMessages = new ArrayList<>();
    private IUnhandledMessageListener mUnhandledMessageListener;
    private StateInfo mInitialState;
    private StateInfo mCurrentInfo;
    /**
     * Volatile because getCurrentState may be read from other threads. transitionTo sets it at
     * once, before any exits or enters run.
     */
    private volatile State mCurrentState;
    private volatile State mDestState;
    private volatile boolean mStarted;
    /**
     * True only while handleSmMessage runs on the handler thread. transitionTo uses it to skip
     * posting a transition message, because performTransitions runs when the current message
     * returns.
     */
    private boolean mHandling;

    private static class StateInfo {
        State state;
        StateInfo parent;
        /**
         * True between a state's enter and its exit, so the active nodes are always the current
         * state and its ancestors.
         */
        boolean active;
    }

    public StateMachine(String name) {
        mName = name;
        mThread = new HandlerThread(name);
        mThread.start();
        mHandler = new SmHandler(mThread.getLooper());
    }

    public void setUnhandledMessageListener(IUnhandledMessageListener listener) {
        mUnhandledMessageListener = listener;
    }

    public void addState(State state) {
        addState(state, null);
    }

    /**
     * An unknown parent is first added as a root. Calling again for a known state only rewires its
     * parent and keeps its StateInfo.
     */
    public synchronized void addState(State state, State parent) {
        StateInfo parentInfo = null;
        if (parent != null) {
            parentInfo = mStates.get(parent);
            if (parentInfo == null) {
                addState(parent, null);
                parentInfo = mStates.get(parent);
            }
        }
        StateInfo info = mStates.get(state);
        if (info == null) {
            info = new StateInfo();
            info.state = state;
            mStates.put(state, info);
        }
        info.parent = parentInfo;
    }

    public synchronized void setInitialState(State initialState) {
        mInitialState = mStates.get(initialState);
        if (mInitialState == null) {
            addState(initialState);
            mInitialState = mStates.get(initialState);
        }
    }

    /**
     * The init message goes to the front so the initial enters run before messages already queued.
     * mCurrentState is set at once, before any enter has run.
     */
    public void start() {
        if (mInitialState == null) {
            throw new IllegalStateException(mName + ": no initial state");
        }
        mCurrentState = mInitialState.state;
        mStarted = true;
        mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(SM_INIT, SM_OBJ));
    }

    public State getCurrentState() {
        return mCurrentState;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public Message obtainMessage() {
        return mHandler.obtainMessage();
    }

    public void sendMessage(Message msg) {
        mHandler.sendMessage(msg);
    }

    public void sendMessage(int what, Object obj) {
        mHandler.sendMessage(mHandler.obtainMessage(what, obj));
    }

    public void sendMessage(int what, Object... objs) {
        mHandler.sendMessage(mHandler.obtainMessage(what, objs));
    }

    /**
     * The payload is a map: the "|"-separated parts of key paired in order with objs. A value
     * without a key part is stored under its index.
     */
    public void sendMessage(int what, String key, Object... objs) {
        // For example, key "uid|name" with objs (7, "a", true) gives {uid=7, name=a, 2=true}. Key
        // parts that have no value are dropped.
        String[] keys = key == null ? new String[0] : key.split("\\|");
        Map<String, Object> map = new LinkedHashMap<>();
        if (objs != null) {
            for (int i = 0; i < objs.length; i++) {
                map.put(i < keys.length ? keys[i] : String.valueOf(i), objs[i]);
            }
        }
        mHandler.sendMessage(mHandler.obtainMessage(what, map));
    }

    /**
     * Keeps a copy, because the looper recycles the message being handled once it returns.
     */
    public void deferMessage(Message msg) {
        Message copy = mHandler.obtainMessage();
        copy.copyFrom(msg);
        synchronized (mDeferredMessages) {
            mDeferredMessages.add(copy);
        }
    }

    public void clearDeferredMessage() {
        synchronized (mDeferredMessages) {
            mDeferredMessages.clear();
        }
    }

    public void transitionTo(State destState) {
        if (mStates.get(destState) == null) {
            FinLog.e(TAG, mName + ": transitionTo a state that was not added: "
                    + (destState == null ? null : destState.getName()));
            return;
        }
        mDestState = destState;
        mCurrentState = destState;
        // Off the handler thread, or between messages, a transition message is posted to the front
        // so the change runs next. During handling, performTransitions picks up mDestState on
        // return, so several calls made before it runs collapse to the last destination.
        if (!mHandling || Looper.myLooper() != mHandler.getLooper()) {
            mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(SM_TRANSITION, SM_OBJ));
        }
    }

    private void handleSmMessage(Message msg) {
        mHandling = true;
        try {
            // Runs on the first message after start, whichever message that is, so the initial
            // enters happen before any state processes anything.
            if (mStarted && mCurrentInfo == null) {
                enterInitialState();
            }
            if (msg.obj != SM_OBJ || (msg.what != SM_INIT && msg.what != SM_TRANSITION)) {
                processMessage(msg);
            }
            performTransitions();
        } finally {
            mHandling = false;
        }
    }

    private void enterInitialState() {
        List<StateInfo> path = new ArrayList<>();
        for (StateInfo info = mInitialState; info != null; info = info.parent) {
            path.add(info);
        }
        for (int i = path.size() - 1; i >= 0; i--) {
            StateInfo info = path.get(i);
            invokeEnter(info);
        }
        mCurrentInfo = mInitialState;
    }

    private void processMessage(Message msg) {
        boolean handled = false;
        StateInfo info = mCurrentInfo;
        try {
            while (info != null && !handled) {
                handled = info.state.processMessage(msg);
                info = info.parent;
            }
            if (!handled && mUnhandledMessageListener != null) {
                mUnhandledMessageListener.unhandledMessage(msg);
            }
        } catch (RuntimeException e) {
            // An exception from a state or from the listener is logged, and the message counts as
            // finished. Transitions requested before the throw still run.
            FinLog.e(TAG, mName + ": message " + msg.what + " failed in "
                    + (mCurrentInfo == null ? null : mCurrentInfo.state.getName())
                    + "\n" + Log.getStackTraceString(e));
        }
    }

    private void performTransitions() {
        boolean moved = false;
        State dest;
        // Loops because an enter or exit may call transitionTo again, which sets mDestState for
        // another round.
        while ((dest = mDestState) != null) {
            mDestState = null;
            StateInfo destInfo = mStates.get(dest);
            List<StateInfo> enterPath = new ArrayList<>();
            StateInfo common = destInfo;
            // Climbs from the destination to the first active node, or past the root. That node is
            // the common ancestor and is neither exited nor entered. Moving from A/B/C to A/D
            // exits C and B and enters D; moving to C itself exits C and re-enters it.
            do {
                enterPath.add(common);
                common = common.parent;
            } while (common != null && !common.active);

            for (StateInfo info = mCurrentInfo; info != null && info != common; info = info.parent) {
                invokeExit(info);
            }
            for (int i = enterPath.size() - 1; i >= 0; i--) {
                invokeEnter(enterPath.get(i));
            }
            mCurrentInfo = destInfo;
            moved = true;
        }
        if (moved) {
            // Deferred messages are replayed only after a real transition, so deferring without
            // transitioning keeps them held.
            mCurrentState = mCurrentInfo.state;
            moveDeferredMessagesToFront();
        }
    }

    private void invokeEnter(StateInfo info) {
        try {
            info.state.enter();
        } catch (RuntimeException e) {
            FinLog.e(TAG, mName + ": enter failed in " + info.state.getName()
                    + "\n" + Log.getStackTraceString(e));
        }
        // The flag is set even when enter throws, so a failing state still counts as active for
        // later transitions.
        info.active = true;
    }

    private void invokeExit(StateInfo info) {
        try {
            info.state.exit();
        } catch (RuntimeException e) {
            FinLog.e(TAG, mName + ": exit failed in " + info.state.getName()
                    + "\n" + Log.getStackTraceString(e));
        }
        info.active = false;
    }

    private void moveDeferredMessagesToFront() {
        List<Message> deferred;
        synchronized (mDeferredMessages) {
            deferred = new ArrayList<>(mDeferredMessages);
            mDeferredMessages.clear();
        }
        // Posting from last to first at the front keeps their original order, ahead of anything
        // already queued.
        for (int i = deferred.size() - 1; i >= 0; i--) {
            mHandler.sendMessageAtFrontOfQueue(deferred.get(i));
        }
    }

    private class SmHandler extends Handler {
        SmHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handleSmMessage(msg);
        }
    }
}

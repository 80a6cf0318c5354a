/*
 * Engine base that owns one state machine named RCRTCEngine and exposes its operations to the
 * states and to subclasses. Every send and transition first logs the event id or the state names,
 * together with the current state's name, through ReportUtil, and then delegates. Messages that no
 * state handles come back to unhandledMessage, which reports them as an illegal-state error.
 */
package cn.rongcloud.rtc.engine;

import android.os.Handler;
import android.os.Message;

import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.stateMachine.IUnhandledMessageListener;
import cn.rongcloud.rtc.stateMachine.StateMachine;
import cn.rongcloud.rtc.utils.ReportUtil;

public abstract class AbstractRTCEngineImpl extends RCRTCEngine implements  IUnhandledMessageListener{
    /**
     * Private, so states can be added only through the addState overloads, which accept
     * AbstractBaseState alone; this keeps the cast in getCurrentState valid.
     */
    private StateMachine mStateMachine;
    private static final String TAG = "AbstractRTCEngineImpl";
    public AbstractRTCEngineImpl(){
        mStateMachine = new StateMachine("RCRTCEngine");
        // Registers this engine so that unhandledMessage receives the messages no state handled.
        mStateMachine.setUnhandledMessageListener(this);
    }

    public final void addState(AbstractBaseState state) {
        mStateMachine.addState(state);
    }

    public void clearDeferredMessage() {
        mStateMachine.clearDeferredMessage();
    }

    public final void deferMessage(Message msg) {
        mStateMachine.deferMessage(msg);
    }

    public AbstractBaseState getCurrentState(){
        return (AbstractBaseState)mStateMachine.getCurrentState();
    }

    public final Handler getHandler() {
        return mStateMachine.getHandler();
    }

    public final Message obtainMessage() {
        return mStateMachine.obtainMessage();
    }

    public final void sendMessage(Message msg) {
        // The current state's name is read before delegating, so the log names the state that was
        // active when the message was queued, not necessarily the one that will handle it.
        ReportUtil.libStatus(ReportUtil.TAG.SENDEVENTMESSAGE, "event|currentState", msg.what, getCurrentState().getName());
        mStateMachine.sendMessage(msg);
    }

    public  final void sendMessageForMap(int what, String key, Object... objs){
        ReportUtil.libStatus(ReportUtil.TAG.SENDEVENTMESSAGE, "event|currentState", what, getCurrentState().getName());
        mStateMachine.sendMessage(what, key, objs);
    }

    public final void setInitialState(AbstractBaseState initialState) {
        mStateMachine.setInitialState(initialState);
    }

    public final void start() {
        mStateMachine.start();
    }

    public void transitionTo(AbstractBaseState destState){
        // Both names are logged before the change, while getCurrentState still returns the state
        // being left.
        ReportUtil.libStatus(ReportUtil.TAG.TRANSITIONTOSTATE, "currentState|destState", getCurrentState().getName(), destState.getName());
        mStateMachine.transitionTo(destState);
    }

    @Override
    public void unhandledMessage(Message msg) {
        // Reports the ILLEGALSTATE code with the message's what and the active state's name, so a
        // message sent in the wrong state leaves a trace.
        ReportUtil.report("L-", ReportUtil.TAG.UNHANDLEDMESSAGE, "-E", 2,
                "code|event|currentState", RTCErrorCode.ILLEGALSTATE.getValue(),msg.what, getCurrentState().getName());
    }

    public final void addState(AbstractBaseState state, AbstractBaseState parent) {
        mStateMachine.addState(state, parent);
    }

    public final void sendMessage(int what, Object obj) {
        ReportUtil.libStatus(ReportUtil.TAG.SENDEVENTMESSAGE, "event|currentState", what, getCurrentState().getName());
        mStateMachine.sendMessage(what, obj);
    }

    public final void sendMessage(int what, Object... objs) {
        ReportUtil.libStatus(ReportUtil.TAG.SENDEVENTMESSAGE, "event|currentState", what, getCurrentState().getName());
        mStateMachine.sendMessage(what, objs);
    }
}

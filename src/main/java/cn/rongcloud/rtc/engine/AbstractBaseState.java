/*
 * Base for the engine's states. Each state holds the RTCEngineImpl it belongs to and reaches the
 * state machine, the WebRTC core and the result callbacks only through that engine. The machine
 * calls processMessage, which logs the message and wraps its obj before passing both to the
 * subclass's handleMessage. A state reacts by sending further messages or by calling transitionTo
 * on the same engine.
 */
package cn.rongcloud.rtc.engine;

import android.os.Message;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCKickedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.engine.tools.MultiRoomManager;
import cn.rongcloud.rtc.proxy.message.messagebeans.CDNResourceInfo;
import cn.rongcloud.rtc.stateMachine.State;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.webrtc.IWebRTCCore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractBaseState extends State {

    public RTCEngineImpl mEngine;
    /**
     * Null until setMultiRoomManager is called; nothing in this class assigns it otherwise.
     */
    public MultiRoomManager mMultiRoomManager;

    public AbstractBaseState(RTCEngineImpl engine){
        mEngine = engine;
    }

    /**
     * 获取所属引擎的当前状态
     */
    public AbstractBaseState getCurrentState(){
        return mEngine.getCurrentState();
    }
    public abstract boolean handleMessage(Message msg, MsgObjectWraper objectWraper);

    /**
     * 发送消息
     * @param msg 消息内容
     */
    public void sendMessage(Message msg){
        mEngine.sendMessage(msg);
    }

    /**
     * 复制消息并发送
     */
    public final void copyAndSendMessage(Message msg){
        // A fresh Message from the engine receives a copy of the original's fields, so the
        // original, which may be the message being dispatched right now, is not enqueued a second
        // time.
        Message copyMsg = mEngine.obtainMessage();
        copyMsg.copyFrom(msg);
        mEngine.sendMessage(copyMsg);
    }

    /**
     * 发送消息
     */
    public final void sendMessage(int what, Object obj){
        mEngine.sendMessage(what, obj);
    }

    /**
     * 发送消息
     */
    public final void sendMessage(int what, Object... objs){
        mEngine.sendMessage(what, objs);
    }

    public final void sendMessageForMap(int what, String key, Object... objs){
        mEngine.sendMessageForMap(what, key, objs);
    }
    /**
     * 获取走webRTC协议的Core
     */
    public IWebRTCCore getRTCCore(){
        return mEngine.mRTCCore;
    }

    /**
     * 判断是否为为当前引擎状态
     */
    public boolean isCurrentState(){
        // Identity check: true only while this exact instance is the engine's active state.
        return mEngine.getCurrentState() == this;
    }
    public void transitionTo(AbstractBaseState state){
        mEngine.transitionTo(state);
    }

    public void onSuccessCallback(IRCRTCResultCallback callback){
        mEngine.onSuccessCallback(callback);
    }

    public void onSuccessCallback(Object data, IRCRTCResultDataCallback callback){
        mEngine.onSuccessCallback(data, callback);
    }

    public void onFailedCallback(RTCErrorCode desc, IRCRTCFailedCallback callback){
        mEngine.onFailedCallback(desc, callback);
    }

    public void onKickedCallback(IRCRTCKickedCallback callback){
        mEngine.onKickedCallback(callback);
    }

    @Override
    public final boolean processMessage(Message msg) {
        FinLog.d(getName(), "processMessage: " + msg.what);
        // Final so every state gets the same logging and wrapping; subclasses implement only
        // handleMessage.
        return handleMessage(msg, new MsgObjectWraper(msg.obj));
    }

    public void postCallback(Runnable runnable){
        mEngine.postCallback(runnable);
    }

    public void postEngineThread(final Runnable runnable){
        // Posting to the state machine's handler runs the task on the thread that processes
        // messages. It runs later, even when called from that thread.
        mEngine.getHandler().post(new Runnable() {
            @Override
            public void run() {
                runnable.run();
            }
        });
    }

    public void setMultiRoomManager(MultiRoomManager manager) {
        this.mMultiRoomManager = manager;
    }

    public MultiRoomManager getMultiRoomManager() {
        return this.mMultiRoomManager;
    }

    public CDNResourceInfo parseCDNResourceInfo(String jsonStr) {
        CDNResourceInfo resourceInfo = null;
        try {
            JSONArray jsonArr = new JSONArray(jsonStr);
            // optJSONObject yields null for an empty array or a non-object first element, so those
            // cases reach the warning below instead of throwing.
            JSONObject jsonObj = jsonArr.optJSONObject(0);
            if(jsonObj != null && jsonObj.has("enableInnerCDN"))
                resourceInfo = new CDNResourceInfo(jsonObj);
            else
                FinLog.w("AbstractBaseState", "didn't find KEY(enableInnerCDN)");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Null when the key is missing, the array is empty or the JSON is malformed. For example,
        // [{"enableInnerCDN":true}] builds a CDNResourceInfo from the first object, while [] logs
        // a warning and returns null.
        return resourceInfo;
    }
}

/*
 * Called on the machine's thread with a message that no state in the active chain handled.
 */
package cn.rongcloud.rtc.stateMachine;

import android.os.Message;

public interface IUnhandledMessageListener {
    void unhandledMessage(Message msg);
}

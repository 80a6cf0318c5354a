/*
 * Base state whose hooks do nothing and whose processMessage declines every message, so subclasses
 * override only what they need.
 */
package cn.rongcloud.rtc.stateMachine;

import android.os.Message;

public class State {

    public void enter() {
    }

    public void exit() {
    }

    public boolean processMessage(Message msg) {
        return false;
    }

    public String getName() {
        String name = getClass().getName();
        // Cuts at the last '.' or '$', so a nested class a.b.Outer$Inner yields Inner.
        int index = Math.max(name.lastIndexOf('.'), name.lastIndexOf('$'));
        return name.substring(index + 1);
    }
}

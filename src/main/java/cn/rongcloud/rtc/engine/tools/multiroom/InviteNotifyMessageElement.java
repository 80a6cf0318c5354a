/*
 * Holds received invitations, at most one InviteMessage per inviter user id, with all access under
 * this object's lock.
 */
package cn.rongcloud.rtc.engine.tools.multiroom;

import android.text.TextUtils;

import cn.rongcloud.rtc.proxy.message.InviteMessage;

import java.util.HashMap;
import java.util.Map;

public class InviteNotifyMessageElement {

    private final Map<String, InviteMessage> invites = new HashMap<>();

    public synchronized void put(String inviterUserId, InviteMessage message) {
        // A newer invite from the same inviter replaces the older one.
        invites.put(inviterUserId, message);
    }

    public synchronized InviteMessage get(String inviterUserId) {
        return invites.get(inviterUserId);
    }

    public synchronized InviteMessage remove(String inviterUserId) {
        return invites.remove(inviterUserId);
    }

    public synchronized InviteMessage remove(String inviterUserId, String inviteSessionId) {
        InviteMessage message = invites.get(inviterUserId);
        // Removes only when the held invite has the given session id. For example, with session s1
        // stored, remove(u, s2) returns null and keeps s1's message. TextUtils.equals treats two
        // nulls as equal.
        if (message != null && TextUtils.equals(message.getInviteSessionId(), inviteSessionId)) {
            return invites.remove(inviterUserId);
        }
        return null;
    }

    public synchronized void release() {
        invites.clear();
    }
}

/*
 * Tracks invitations this user has sent, one entry per invitee user id, each holding the invite
 * session id and the time the invite started. All access locks this object, and release() empties
 * it.
 */
package cn.rongcloud.rtc.engine.tools.multiroom;

import java.util.HashMap;
import java.util.Map;

public class InviteMessageElement {

    private final Map<String, InviteTimeoutStatistics> invites = new HashMap<>();

    /**
     * A second invite to the same invitee replaces the earlier entry.
     */
    public synchronized void put(String inviteeUserId, InviteTimeoutStatistics statistics) {
        invites.put(inviteeUserId, statistics);
    }

    public synchronized InviteTimeoutStatistics get(String inviteeUserId) {
        return invites.get(inviteeUserId);
    }

    public synchronized InviteTimeoutStatistics remove(String inviteeUserId) {
        // Returns the removed entry, or null when none was held.
        return invites.remove(inviteeUserId);
    }

    public synchronized void release() {
        invites.clear();
    }

    public static class InviteTimeoutStatistics {
        private final String inviteSessionId;
        /**
         * Start time exactly as the caller supplied it.
         */
        private final long startInviteTime;

        public InviteTimeoutStatistics(String inviteSessionId, long startInviteTime) {
            this.inviteSessionId = inviteSessionId;
            this.startInviteTime = startInviteTime;
        }

        public String getInviteSessionId() {
            return inviteSessionId;
        }

        public long getStartInviteTime() {
            return startInviteTime;
        }
    }
}

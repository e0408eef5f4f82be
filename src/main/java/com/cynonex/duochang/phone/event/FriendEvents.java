package com.cynonex.duochang.phone.event;

/**
 * What the friend pages tell the page that opened them when they close.
 */
public class FriendEvents {

    /** A member's page or a friend request closed: what changed about that user. */
    public static class FriendChangeEvent {
        /** The friendship was made or removed. */
        public boolean friendChanged = false;
        /** Something about the user (the profile, the friendship) changed. */
        public boolean modified = false;
        /** The users are friends now. */
        public boolean isFriend = false;
        public String userId = null;
    }
}

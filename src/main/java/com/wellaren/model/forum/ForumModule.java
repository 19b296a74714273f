/*
 * Joins a configured forum, with its id and url, to what its server returned. The feature checks
 * read the loaded ForumConfig and all give false until a config has been loaded.
 */
package com.wellaren.model.forum;

/**
 * One forum the app is set up for: its id and server address from the settings, and what has
 * been loaded from that server.
 */
public final class ForumModule {
    public long id;
    public String url;
    public ForumConfig forumConfig;
    public ForumUser user;

    /**
     * This is true while a member is held, and loadUser sets the member back to null when the
     * forum refuses the token.
     */
    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isGuestSearchEnabled() {
        // The match is exact, so "true", "yes" or a missing flag all count as off.
        return forumConfig != null && "1".equals(forumConfig.guestSearchEnabled);
    }

    public boolean isMessageEnabled() {
        return forumConfig != null && "1".equals(forumConfig.messageEnabled);
    }

    public boolean isConversationEnabled() {
        return forumConfig != null && "1".equals(forumConfig.conversationEnabled);
    }

    public boolean isPeopleDisabled() {
        return forumConfig != null && "1".equals(forumConfig.peopleDisabled);
    }
}

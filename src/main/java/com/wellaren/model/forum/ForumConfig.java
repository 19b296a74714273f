/*
 * The forum's feature flags are kept as raw strings, and a flag the forum left out stays null.
 */
package com.wellaren.model.forum;

/**
 * A forum's own settings, as the forum sends them: "1" means on.
 */
public final class ForumConfig {
    public String signUpEnabled;
    public String guestPeopleEnabled;
    public String guestSearchEnabled;
    public String messageEnabled;
    public String conversationEnabled;
    public String peopleDisabled;
}

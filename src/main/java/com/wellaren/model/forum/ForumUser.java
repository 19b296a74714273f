/*
 * Filled by loadUser, and the name and avatar stay null when the forum sends none.
 */
package com.wellaren.model.forum;

/**
 * The member signed in to a forum module.
 */
public final class ForumUser {
    public long userId;
    public String userName;
    public String avatarUrl;
}

/*
 * The counts are boxed Longs, so one the forum left out stays null instead of reading as 0.
 */
package com.wellaren.model.forum;

/**
 * The forum's counts; each is null when the forum sent none.
 */
public final class ForumStatistics {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}

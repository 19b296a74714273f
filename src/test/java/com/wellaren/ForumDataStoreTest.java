/*
 * Checks ForumDataStore against a running forum. The user and sign-out calls must accept only a
 * known token together with its own key. Counts the forum doesn't send must come back as null
 * rather than 0.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellaren.manager.ForumDataStore;
import com.wellaren.model.forum.ForumStatistics;

import org.junit.Test;

public final class ForumDataStoreTest extends ForumTestBase {

    @Test
    public void theForumAcceptsOnlyAKnownTokenWithItsKey() throws Exception {
        startForum();
        final ForumDataStore store = app.forumDataStore;
        store.setToken("t9", "k9");
        store.loadUser(1);
        assertEquals("cleo", store.getModule(1).user.userName);
        // A known token with the wrong key must clear the loaded member and be refused at
        // sign-out.
        store.setToken("t9", "k7");
        store.loadUser(1);
        assertNull(store.getModule(1).user);
        assertFalse(store.signOut(1));
        store.setToken("t9", "k9");
        assertTrue(store.signOut(1));
        // The session has already ended, so a second sign-out with the same pair fails.
        assertFalse(store.signOut(1));
    }

    @Test
    public void countsTheForumDoesNotSendStayNull() throws Exception {
        // Replacing these quoted texts in the forum's data is expected to leave threads and
        // guestOnline set while members, active members and total online come back null.
        startForum("\"online\"", "\"-online\"", "\"members\"", "\"-members\"");
        final ForumDataStore.ServiceResult<ForumStatistics> result = app.forumDataStore.getStatistics(1);
        assertTrue(result.success);
        assertEquals(Long.valueOf(2), result.data.totalThreads);
        assertNull(result.data.totalMembers);
        assertNull(result.data.activeMembers);
        assertNull(result.data.totalOnline);
        assertEquals(Long.valueOf(1234567), result.data.guestOnline);
    }
}

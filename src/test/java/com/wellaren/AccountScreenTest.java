/*
 * Drives the account screen through MainActivity against a running forum server. It checks which
 * cards and rows appear for guests and members, which screen each row opens and with which extras,
 * how the layout follows the colour settings, the sign-out dialog, refreshing, and the search
 * item. Each test starts the forum first and may save credentials. It then launches the activity
 * and drains the background tasks before it reads any view.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.islam.is.light.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.forum.account.ForumAccountFragment;
import com.wellaren.model.forum.ForumModule;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public final class AccountScreenTest extends ForumTestBase {
    /**
     * The activity launched last, which card and clickRow read from.
     */
    private MainActivity activity;

    private MainActivity launch() throws Exception {
        // setup runs create, start and resume, so the screen has started loading. drain then lets
        // its background work and UI updates finish.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drain();
        return activity;
    }

    private ViewGroup card(final int id) {
        return (ViewGroup) activity.findViewById(id);
    }

    /**
     * Saves credentials only, so the screen picks them up on its next load, while the data store's
     * own token is left as it was.
     */
    private void signInAs(final String token, final String key) {
        final ForumModule module = app.forumDataStore.getModule(1);
        app.credentialStore.setToken(module, token);
        app.credentialStore.setTokenKey(module, key);
    }

    /**
     * Every screen opened from the account screen must name module 1 through ARG_MODULE_ID.
     */
    private static void assertStarted(final Intent intent, final Class<?> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
    }

    private Intent clickRow(final int cardId, final String label) {
        row(card(cardId), label).performClick();
        // Returns the next intent started through the application, which is the one the click just
        // fired.
        return shadowOf(app).getNextStartedActivity();
    }

    private String avatar() {
        // The controller's text includes its image URI, and the tests match against that.
        return String.valueOf(((SimpleDraweeView) card(R.id.card_account).findViewById(R.id.card_header_ico)).getController());
    }

    @Test
    public void guestStartShowsBothCardsAndOpensSignInSignUpAndStatistics() throws Exception {
        // With the unedited forum data, a guest gets both Sign in and Sign up and no People row.
        startForum();
        launch();
        assertEquals(View.VISIBLE, card(R.id.card_account).getVisibility());
        assertEquals(View.VISIBLE, card(R.id.card_forum).getVisibility());
        // The progress view must be hidden once loading has finished.
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), texts(card(R.id.card_account)));
        // With no member, the light default avatar from the app's resources is shown.
        assertTrue(avatar().contains("res:/" + R.drawable.default_avatar_light));
        assertEquals(Arrays.asList("Forum", "Statistics"), texts(card(R.id.card_forum)));

        row(card(R.id.card_account), "Sign in").performClick();
        // Sign in and Sign up open for a result, and the refresh test shows that an activity
        // result reloads the screen.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertStarted(intent, ForumSignInActivity.class);
        row(card(R.id.card_account), "Sign up").performClick();
        // Sign up uses request code 7.
        assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Statistics also receives module 1.
        assertStarted(clickRow(R.id.card_forum, "Statistics"), ForumStatisticsActivity.class);
    }

    @Test
    public void darkLayoutOnlyForExactlyDarkAndGuestCardsFollowTheForumFlags() throws Exception {
        // Turns sign-up off and guest People on in this test's forum data.
        startForum("\"signUpEnabled\": \"1\"", "\"signUpEnabled\": \"0\"", "\"guestPeopleEnabled\": \"0\"", "\"guestPeopleEnabled\": \"1\"");
        // This value differs from DARK only in case, and the light layout is expected.
        app.configManager.config.PrimaryBgColor = "Dark";
        launch();
        assertEquals(activity.getResources().getColor(R.color.theme_light_bg), background(card(R.id.card_account)));
        // The config is read when the screen is built, so changing it and launching again switches
        // the layout.
        app.configManager.config.PrimaryBgColor = "DARK";
        launch();
        assertEquals(activity.getResources().getColor(R.color.theme_dark_bg), background(card(R.id.card_account)));
        // Child 1 is the first row after the header.
        final TextView label = card(R.id.card_account).getChildAt(1).findViewById(R.id.row_label);
        assertEquals(activity.getResources().getColor(R.color.theme_dark_title), label.getCurrentTextColor());
        assertTrue(avatar().contains("res:/" + R.drawable.default_avatar_dark));
        // With signUpEnabled set to 0 the Sign up row is gone, and with guestPeopleEnabled set to
        // 1 guests get People.
        assertEquals(Arrays.asList("Account", "Sign in"), texts(card(R.id.card_account)));
        assertEquals(Arrays.asList("Forum", "People", "Statistics"), texts(card(R.id.card_forum)));
    }

    @Test
    public void savedTokenShowsTheMembersCardAndItsScreens() throws Exception {
        // Turns conversations on, so the member card adds a Conversations row.
        startForum("\"conversationEnabled\": \"0\"", "\"conversationEnabled\": \"1\"");
        // With the forum's data, t7 with k7 is the member alice, whose id is 7.
        signInAs("t7", "k7");
        launch();
        // A member's card is titled with the user name, and member rows replace Sign in and Sign
        // up.
        assertEquals(Arrays.asList("alice", "Messages", "Conversations", "Profile", "Sign out"), texts(card(R.id.card_account)));
        // The avatar URL the forum sent replaces the default drawable.
        assertTrue(avatar().contains("uri=http://localhost/alice.png"));
        assertEquals(Arrays.asList("Forum", "People", "Statistics"), texts(card(R.id.card_forum)));

        assertStarted(clickRow(R.id.card_account, "Messages"), ForumMessageActivity.class);
        assertStarted(clickRow(R.id.card_account, "Conversations"), ForumConversationActivity.class);
        final Intent profile = clickRow(R.id.card_account, "Profile");
        assertStarted(profile, ForumProfileActivity.class);
        // Profile also receives the member's name and id.
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals(7L, profile.getLongExtra("ARG_USER_ID", 0));
        // Members see People without guestPeopleEnabled.
        assertStarted(clickRow(R.id.card_forum, "People"), ForumPeopleActivity.class);
    }

    @Test
    public void signOutAsksThenClearsEverythingAndShowsTheGuestCard() throws Exception {
        // Setting peopleDisabled to 1 hides People even from members.
        startForum("\"peopleDisabled\": \"0\"", "\"peopleDisabled\": \"1\"");
        signInAs("t8", "k8");
        launch();
        assertEquals(Arrays.asList("Forum", "Statistics"), texts(card(R.id.card_forum)));
        final ForumModule module = app.forumDataStore.getModule(1);

        // Sign out first asks for confirmation in a dialog.
        row(card(R.id.card_account), "Sign out").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling must change nothing, so bert's card and the saved token stay.
        drain();
        assertEquals(Arrays.asList("bert", "Messages", "Profile", "Sign out"), texts(card(R.id.card_account)));
        assertEquals("t8", app.credentialStore.getToken(module));

        row(card(R.id.card_account), "Sign out").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming must clear the member, both saved credentials and the data store's token,
        // leaving the guest rows.
        drain();
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), texts(card(R.id.card_account)));
        assertNull(module.user);
        assertNull(app.credentialStore.getToken(module));
        assertNull(app.credentialStore.getTokenKey(module));
        assertNull(app.forumDataStore.token);
        // Sending the old pair again gets no member back, so the session has ended on the forum
        // too.
        app.forumDataStore.setToken("t8", "k8");
        app.forumDataStore.loadUser(1);
        assertNull(module.user);

        // Saves credentials again while the data store holds none, so the hosted screen must sign
        // in from the saved pair alone.
        signInAs("t7", "k7");
        app.forumDataStore.setToken(null, null);
        // Hosts the fragment in an activity other than MainActivity, to check that sign-out also
        // updates the card there.
        final ForumPeopleActivity host = Robolectric.buildActivity(ForumPeopleActivity.class).setup().get();
        final Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", 1);
        final ForumAccountFragment fragment = new ForumAccountFragment();
        fragment.setArguments(args);
        // commitNow attaches the fragment synchronously, before drain runs its load.
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        drain();
        final ViewGroup hosted = (ViewGroup) host.findViewById(R.id.card_account);
        row(hosted, "Sign out").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drain();
        // The hosted card falls back to the guest rows, and the saved token is gone.
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), texts(hosted));
        assertNull(app.credentialStore.getToken(module));
    }

    @Test
    public void refreshRebuildsTheCardsButNotWhileALoadRuns() throws Exception {
        startForum();
        // Queued before the activity exists, so the screen's first load waits behind the latch.
        final CountDownLatch running = holdBackgroundTasks();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View progress = activity.findViewById(R.id.progress);
        // Hidden by hand, so a refresh that did start would make it VISIBLE.
        progress.setVisibility(View.GONE);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // A refresh while a load is running is ignored.
        assertEquals(View.GONE, progress.getVisibility());
        running.countDown();
        drain();
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), texts(card(R.id.card_account)));

        signInAs("t7", "k7");
        final Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Any activity result reloads the account with the saved credentials, here request 111
        // with result 0 and no data.
        fragment.onActivityResult(111, 0, null);
        drain();
        assertEquals("alice", texts(card(R.id.card_account)).get(0));

        // The name is changed only in memory, not on the forum.
        app.forumDataStore.getModule(1).user.userName = "alice2";
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // A refresh with nothing running shows the progress view at once.
        assertEquals(View.VISIBLE, progress.getVisibility());
        drain();
        // The edited name shows, so refresh rebuilds from the user the module holds instead of
        // asking the forum again.
        assertEquals("alice2", texts(card(R.id.card_account)).get(0));
    }

    @Test
    public void searchShowsForMembersWithIconsByContrastAndOpensTheResults() throws Exception {
        startForum();
        launch();
        // Search is hidden for a guest with the unedited forum data.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).isVisible());

        signInAs("t7", "k7");
        // An action bar colour for which black icons are expected.
        app.configManager.config.ActionBarBgColor = "#FFEB3B";
        launch();
        Menu menu = shadowOf(activity).getOptionsMenu();
        final MenuItem search = menu.findItem(R.id.menu_search);
        assertTrue(search.isVisible());
        // The search and refresh icons both follow the action bar colour.
        assertEquals(R.drawable.ic_search_black_24dp, shadowOf(search.getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_refresh_black_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());

        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("hello", true);
        // Submitting the query opens the search screen and passes the query as ARG_SEARCH_QUERY.
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertStarted(intent, ForumSearchActivity.class);
        assertEquals("hello", intent.getStringExtra("ARG_SEARCH_QUERY"));
        // Submitting also collapses the search view again.
        assertFalse(search.isActionViewExpanded());

        // A colour for which white icons are expected, and the relaunch picks it up.
        app.configManager.config.ActionBarBgColor = "#3F51B5";
        launch();
        menu = shadowOf(activity).getOptionsMenu();
        assertEquals(R.drawable.ic_search_white_24dp, shadowOf(menu.findItem(R.id.menu_search).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
    }
}

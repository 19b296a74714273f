/*
 * Tests the forum statistics screen under Robolectric for forum module 1, against the forum that
 * the base class starts with startForum(). Each test starts the forum, opens the screen with
 * launch(), calls drain() and then reads the statistics card through card() and values(). Those
 * helpers read the activity that launch() stores, so a test must call launch() before them, and
 * every new launch replaces the activity they see. The four tests cover the rows and their number
 * formatting, the empty view, tapping a cut value to see it whole, and refresh with the theme
 * colours.
 */
package com.wellaren.forum.account;

import com.wellaren.ForumTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.islam.is.light.R;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.model.StatisticRow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class StatisticsScreenTest extends ForumTestBase {
    /**
     * Set only by launch(); card(), values() and assertEmptyView() read the activity from the
     * latest launch.
     */
    private ForumStatisticsActivity activity;

    private ForumStatisticsActivity launch() {
        // The module id 1 is the same module the tests read back through getModule(1).
        final Intent intent = new Intent(app, ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", 1L);
        // setup() takes the activity through create, start and resume, so its views and options
        // menu exist when this returns.
        activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        return activity;
    }

    private ViewGroup card() {
        return (ViewGroup) activity.findViewById(R.id.card_statistics_stats);
    }

    private List<String> values() {
        final List<String> values = new ArrayList<String>();
        // This starts at 1 because child 0 of the card is its header ("Statistics" in the texts),
        // so seven texts give six values.
        for (int i = 1; i < card().getChildCount(); i++) {
            values.add(((TextView) card().getChildAt(i).findViewById(R.id.row_value)).getText().toString());
        }
        return values;
    }

    private void assertEmptyView(final String toast) throws Exception {
        // The reset clears toasts from earlier launches in the same test, so a null expected toast
        // means this launch showed none.
        ShadowToast.reset();
        launch();
        drain();
        assertEquals(View.GONE, card().getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsEveryCountInOrderGroupedByTheLocale() throws Exception {
        startForum();
        assertNull(app.forumDataStore.getModule(1).forumConfig);
        launch();
        drain();
        // Opening the screen fetches and stores the module's forum config, which was null before
        // the launch.
        assertNotNull(app.forumDataStore.getModule(1).forumConfig);
        assertEquals(View.VISIBLE, card().getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(Arrays.asList("Statistics", "Threads", "Posts", "Members", "Active members", "Online", "Guests online"), texts(card()));
        // The counts show grouped by the locale: the 1234567 guests online appear as "1,234,567".
        assertEquals(Arrays.asList("2", "4", "3", "2", "2", "1,234,567"), values());
    }

    @Test
    public void emptyViewWhenNoCountRefusedOrUnreachable() throws Exception {
        startForum("\"threads\"", "\"-threads\"", "\"members\"", "\"-members\"", "\"online\"", "\"-online\"", "\"guestsOnline\"", "\"-guests\"");
        // Three cases reach the empty view: a forum that sends no counts, a refusal whose message
        // is toasted, and a stopped forum, which gives no toast.
        assertEmptyView(null);
        startForum("\"guestsOnline\": 1234567", "\"statisticsOff\": \"Statistics are turned off\"");
        assertEmptyView("Statistics are turned off");
        stopForum();
        assertEmptyView(null);
    }

    @Test
    public void tappingARowToastsItsWholeValueThatLongOnesShowCut() throws Exception {
        startForum("1234567", "9223372036854775807");
        launch();
        drain();
        // The sixth row is Guests online. Long.MAX_VALUE grouped is 25 characters, but the row
        // shows only its first 19 followed by "...", while tapping the row toasts the whole value.
        assertEquals("9,223,372,036,854,7...", values().get(5));
        row(card(), "Guests online").performClick();
        assertEquals("9,223,372,036,854,775,807", ShadowToast.getTextOfLatestToast());

        final ForumStatisticsFragment fragment = (ForumStatisticsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // StatisticsCard is an inner class, so it needs the fragment as its enclosing instance;
        // the card is built here with a row set by hand and no load.
        final ForumStatisticsFragment.StatisticsCard twenty = fragment.new StatisticsCard(activity);
        final StatisticRow row = new StatisticRow();
        row.label = "Twenty";
        row.value = "12345678901234567890";
        twenty.items = Arrays.asList(row);
        // init() must run before replaceCard(), because the card view reads the header and
        // children that init() builds; without it the children are still null.
        twenty.init();
        ((it.gmariotti.cardslib.library.view.CardViewNative) card()).replaceCard(twenty);
        // A 20-character value given as a plain string shows whole and ungrouped, unlike the
        // 25-character grouped value above.
        assertEquals(Arrays.asList("12345678901234567890"), values());
    }

    @Test
    public void refreshReloadsButNotWhileALoadRunsAndFollowsTheColours() throws Exception {
        startForum();
        app.configManager.config.PrimaryBgColor = "DARK";
        app.configManager.config.ActionBarBgColor = "#FFFFFF";
        // Background work waits on this latch until the countDown() below, so the first load is
        // still running when refresh is tapped.
        final CountDownLatch running = holdBackgroundTasks();
        launch();
        final View progress = activity.findViewById(R.id.progress);
        // Progress is hidden by hand, so if it stays GONE after the tap, the refresh was ignored
        // while the load was running.
        progress.setVisibility(View.GONE);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(View.GONE, progress.getVisibility());
        final ForumStatisticsFragment fragment = (ForumStatisticsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // An activity result with request code 111 shows progress even while the first load is
        // held.
        fragment.onActivityResult(111, 0, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        running.countDown();
        drain();
        assertEquals(View.GONE, progress.getVisibility());
        // Once the first load has finished, the menu refresh starts a new load and shows progress
        // again.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(View.VISIBLE, progress.getVisibility());
        drain();
        assertEquals(6, values().size());

        // PrimaryBgColor "DARK" gives the card the dark background and its row labels the dark
        // title colour.
        assertEquals(activity.getResources().getColor(R.color.theme_dark_bg), background(card()));
        final TextView label = card().getChildAt(1).findViewById(R.id.row_label);
        assertEquals(activity.getResources().getColor(R.color.theme_dark_title), label.getCurrentTextColor());
        // A white action bar (#FFFFFF) gets the black refresh icon.
        assertEquals(R.drawable.ic_refresh_black_24dp, shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
        app.configManager.config.ActionBarBgColor = "#3F51B5";
        // The screen is launched again because the options menu was built with the old colour;
        // #3F51B5 then gives the white icon.
        launch();
        assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
    }
}

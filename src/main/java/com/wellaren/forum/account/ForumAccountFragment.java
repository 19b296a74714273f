/*
 * Shows a forum module's account screen as two cards: one with account actions that depend on
 * sign-in state, and one with forum entries for people and statistics. A CardLoadTask loads the
 * module's config and signed-in user off the main thread, restoring a stored token first when
 * needed, then rebuilds both cards from the module state and fades out the progress bar. The
 * module id comes from the fragment arguments and is passed as ARG_MODULE_ID to every screen
 * opened from here. The options menu offers refresh, which reruns the load, and a search box whose
 * submitted query opens the search screen. Signing out clears local credentials at once and
 * reports to the server in a SignOutTask.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.BaseFragment;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.islam.is.light.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the listener for its own SearchView, so query submit and close events arrive at the
 * methods below.
 */
public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    /**
     * Application-wide services shared by every card and task here: config, the forum data store
     * and the credential store.
     */
    protected ApplicationContext appContext;

    /**
     * The most recently started load; refresh checks its status so two loads are not run side by
     * side.
     */
    private CardLoadTask loadTask;
    /**
     * Module state read by every card builder and click handler; it is resolved in
     * onActivityCreated, so nothing here may read it before that.
     */
    private ForumModule module;

    protected long moduleId;

    /**
     * Views for the two cards; they are hidden until the first load finishes and then keep
     * receiving freshly built cards.
     */
    private CardViewNative accountCard;
    private CardViewNative forumCard;

    /**
     * Stays null when the menu has not been created yet; onQueryTextSubmit collapses it.
     */
    protected MenuItem searchItem = null;
    private SearchView searchView;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu for this fragment.
        this.setHasOptionsMenu(true);
        // The cast assumes the app's Application object is an ApplicationContext; any other class
        // would throw ClassCastException here.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View ret;
        // Only the exact string "DARK" picks the dark layout; any other value, including "dark",
        // falls through to the light one.
        if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
            ret = inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            ret = inflater.inflate(R.layout.forum_account_light, null);
        }

        return ret;
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bundle.getLong returns 0 when ARG_MODULE_ID is absent, so a fragment created without
        // arguments looks up module 0.
        this.moduleId = this.getArguments().getLong("ARG_MODULE_ID");
        // Resolved before the load task starts, since the task's background step and the card
        // builders read this field.
        this.module = appContext.forumDataStore.getModule(this.moduleId);

        // Card
        accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        // Hidden so no empty card frame shows before CardLoadTask's onPostExecute fills and
        // reveals it.
        accountCard.setVisibility(View.GONE);
        forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        // Load Card Data
        this.loadTask = new CardLoadTask();
        loadTask.execute(new Void[0]);
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            final MenuItem refreshToggle = menu.findItem(R.id.menu_refresh);
            this.searchItem = menu.findItem(R.id.menu_search);

            // Because && binds tighter than ||, search is hidden when guest search is off and the
            // user is signed out, or whenever the host is not MainActivity. For example, a
            // signed-in user in MainActivity sees search even with guest search off.
            if (!this.module.isGuestSearchEnabled() && !this.module.isSignedIn() || !(getActivity() instanceof MainActivity)) {
                searchItem.setVisible(false);
            } else {
                searchItem.setVisible(true);
                // The action view is assumed to be the support SearchView declared for this menu
                // item; any other type throws and is logged by the inner catch.
                searchView = (SearchView) searchItem.getActionView();
                try {
                    searchView.setIconifiedByDefault(true);
                    searchView.setQueryHint(getString(R.string.search_hint));
                    final SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
                    // When no search service is available the view still works through the query
                    // listener below, just without searchable metadata.
                    if (searchManager != null) {
                        final SearchableInfo sinfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                        searchView.setSearchableInfo(sinfo);
                    }
                    // Submit and close both route back to this fragment's listener methods.
                    searchView.setOnQueryTextListener(this);
                    searchView.setOnCloseListener(this);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                // Icons follow the action bar colour: if its contrast colour is white, white icons
                // are used, otherwise black. The refresh icon is only set on this branch, when
                // search is shown.
                if (ColorUtils.getContrastColor(Color.parseColor(appContext.configManager.config.ActionBarBgColor)) == Color.WHITE) {
                    refreshToggle.setIcon(R.drawable.ic_refresh_white_24dp);
                    searchItem.setIcon(R.drawable.ic_search_white_24dp);

                } else {
                    refreshToggle.setIcon(R.drawable.ic_refresh_black_24dp);
                    searchItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            }
        } catch (final Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A new load starts only when none exists or the last one has finished; taps
                // during a running load are ignored.
                if (loadTask == null || loadTask.status == BackgroundTask.Status.FINISHED) {
                    loadTask = new CardLoadTask();
                    loadTask.execute(new Void[0]);
                }
                break;
        }

        // Every item, refresh included, still reaches the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reload the cards
        if (requestCode == 111) {
            loadTask = new CardLoadTask();
            loadTask.execute(new Void[0]);
        }
    }

    @Override
    public final boolean onClose() {
        // Returning false keeps SearchView's default close behaviour of clearing and iconifying
        // itself.
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(final String query) {
        // The search screen is started from the application context with the same module id plus
        // the raw query text.
        final Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", this.moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);
        // Collapses the search field so it is closed when the user comes back from the search
        // screen.
        searchItem.collapseActionView();
        // Returning true marks the submit as handled, so SearchView does not fire its own search
        // intent as well.
        return true;
    }

    @Override
    public final boolean onQueryTextChange(String query) {
        // Returning false leaves per-keystroke changes to SearchView's default handling; searches
        // only run on submit.
        return false;
    }

    /**
     * Hides the progress bar only after its fade-out finishes; hiding it earlier would cut the
     * animation off.
     */
    final class ProgressFadeListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public ProgressFadeListener(final ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public final void onAnimationStart(final Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public final void onAnimationEnd(final Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the server-side sign-out off the main thread after the dialog has already cleared local
     * credentials.
     */
    private final class SignOutTask extends BackgroundTask {
        private boolean signedOut;

        @Override
        protected final void onPreExecute() {

        }

        @Override
        protected final Object doInBackground() {
            // Sign-out is requested for this fragment's module id; the returned flag is kept only
            // in this task.
            this.signedOut = appContext.forumDataStore.signOut(moduleId);
            // Tokens held in memory are dropped whatever the server answered, so later requests do
            // not reuse the old session.
            appContext.forumDataStore.token = null;
            appContext.forumDataStore.tokenKey = null;
            return null;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            try {
                isAdded();
            } catch (final Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Account Card
     */
    public final class AccountCard extends CardWithList {
        /**
         * Rebuilt on every initChildren call, so each load reflects the current sign-in state.
         */
        private List<ListObject> items;

        public AccountCard(final Context context) {
            super(context);
        }

        @Override
        protected final CardHeader initCardHeader() {
            final AccountHeader header = new AccountHeader(this.mContext);
            // Falls back to the generic account title when signed out or when the user name is
            // empty; iconUrl then stays null and the header shows the default avatar.
            if (!module.isSignedIn() || TextUtils.isEmpty(module.user.userName)) {
                header.mTitle = getString(R.string.account);
            } else {
                header.mTitle = module.user.userName;
                header.iconUrl = module.user.avatarUrl;
            }
            return header;
        }

        @Override
        protected final void initCard() {
            a(false);
        }

        @Override
        protected final List<ListObject> initChildren() {
            // Items are added in a fixed order. For example, a signed-out user with sign-up
            // enabled gets Sign in, Sign up; a signed-in user with messages and conversations on
            // gets Messages, Conversations, Profile, Sign out.
            items = new ArrayList<ListObject>();

            if (!module.isSignedIn()) {
                final AccountMenuItem gotoSignIn = new AccountMenuItem(this);
                gotoSignIn.label = getString(R.string.sign_in);
                gotoSignIn.key = "SIGNIN";
                gotoSignIn.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(gotoSignIn);
            }

            // Sign-up needs a loaded forum config whose signUpEnabled is exactly "1"; a missing
            // config or any other value hides the entry.
            if (!module.isSignedIn() && module.forumConfig != null && module.forumConfig.signUpEnabled != null
                    && module.forumConfig.signUpEnabled.equals("1")) {
                final AccountMenuItem gotoSignUp = new AccountMenuItem(this);
                gotoSignUp.label = getString(R.string.sign_up);
                gotoSignUp.key = "SIGNUP";
                gotoSignUp.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(gotoSignUp);
            }

            // Messages and conversations need both a signed-in user and the module's feature
            // check; a guest never sees them.
            if (module.isSignedIn() && module.isMessageEnabled()) {
                final AccountMenuItem gotoMessages = new AccountMenuItem(this);
                gotoMessages.label = getString(R.string.messages);
                gotoMessages.key = "MESSAGE";
                gotoMessages.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(gotoMessages);
            }

            if (module.isSignedIn() && module.isConversationEnabled()) {
                final AccountMenuItem gotoConversations = new AccountMenuItem(this);
                gotoConversations.label = getString(R.string.conversations);
                gotoConversations.key = "CONVERSATION";
                gotoConversations.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(gotoConversations);
            }

            if (module.isSignedIn()) {
                final AccountMenuItem gotoMyProfile = new AccountMenuItem(this);
                gotoMyProfile.label = getString(R.string.profile);
                gotoMyProfile.key = "PROFILE";
                gotoMyProfile.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                items.add(gotoMyProfile);
            }

            if (module.isSignedIn()) {
                final AccountMenuItem gotoSignOut = new AccountMenuItem(this);
                gotoSignOut.label = getString(R.string.sign_out);
                gotoSignOut.key = "SIGNOUT";
                gotoSignOut.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(gotoSignOut);
            }

            return items;
        }

        @Override
        public final View a(final ListObject cardMainContent, final View convertView) {
            // Binds one row from an AccountMenuItem. Every list object built by initChildren is an
            // AccountMenuItem, so the cast holds.
            final TextView labelView = (TextView) convertView.findViewById(R.id.row_label);
            final TextView valueView = (TextView) convertView.findViewById(R.id.row_value);
            final ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
            final AccountMenuItem item = (AccountMenuItem) cardMainContent;

            labelView.setText(item.label);
            // No item sets value, so the value column is left blank; TextView treats null as empty
            // text.
            valueView.setText(item.value);
            iconView.setImageResource(item.iconRes);
            // Every icon gets the same fixed translucent tint, whatever drawable it uses.
            iconView.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }

        @Override
        public final int getChildLayoutId() {
            // Uses the same "DARK" test as onCreateView, so row layouts follow the screen's theme.
            if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * This class provides a simple HEADER Layout
         */
        public final class AccountHeader extends CardHeader {

            /**
             * Avatar address set by initCardHeader for a signed-in user; null or empty shows the
             * theme's default avatar.
             */
            public String iconUrl;

            /**
             * Constructor.
             * @param context
             */
            public AccountHeader(final Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            /**
             * Binds the header icon and title.
             * @param parent
             */
            @Override
            public final void a(final View parent) {

                // Each view lookup is null-checked, so a header layout lacking the icon or the
                // title still binds the other.
                if (parent != null) {
                    final SimpleDraweeView headerIcoView = (SimpleDraweeView) parent.findViewById(R.id.card_header_ico);
                    if (headerIcoView != null) {
                        try {
                            // An empty URL loads the bundled default avatar that matches the theme
                            // rather than leaving the image blank.
                            if (TextUtils.isEmpty(iconUrl)) {
                                if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                                    final ImageRequest request = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build();
                                    // Passing the old controller lets Fresco reuse the existing
                                    // controller when the header is rebound.
                                    headerIcoView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(request).setAutoPlayAnimations(false)
                                            .setOldController(headerIcoView.getController()).build());
                                } else {
                                    final ImageRequest request = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build();
                                    headerIcoView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(request).setAutoPlayAnimations(false)
                                            .setOldController(headerIcoView.getController()).build());
                                }

                            } else {
                                // A remote avatar is requested from the parsed URL; parse or
                                // pipeline errors are logged and the icon is left as it was.
                                final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build();
                                headerIcoView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(request).setAutoPlayAnimations(false)
                                        .setOldController(headerIcoView.getController()).build());
                            }
                        } catch (final Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }

                    final TextView headerTitle = (TextView) parent.findViewById(R.id.card_header_title);
                    if (headerTitle != null) {
                        // mTitle was filled in by initCardHeader before the header is bound.
                        headerTitle.setText(mTitle);
                        if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                            headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * This class provides a basic item object for the CardWithList
         */
        public final class AccountMenuItem extends DefaultListObject {

            /**
             * label and iconRes are shown in the row, and key picks the click action; value is
             * shown but never set here.
             */
            public String label;
            public String value;
            public String key;
            public int iconRes;

            public AccountMenuItem(final Card parentCard) {
                super(parentCard);

                // Each item dispatches on its key string; keys come only from initChildren, so
                // each one is non-null.
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void a(ListObject cardMainContent) {
                        AccountMenuItem item = (AccountMenuItem) cardMainContent;
                        if (item.key.equals("MESSAGE")) {
                            final Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("CONVERSATION")) {
                            final Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("SETTINGS")) {
                            final Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("PEOPLE")) {
                            final Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("PROFILE")) {
                            // Checked again at tap time because the card may have been built
                            // before the sign-in state changed; a signed-out tap does nothing.
                            if (module.isSignedIn()) {
                                final Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", module.user.userName);
                                intent.putExtra("ARG_USER_ID", module.user.userId);
                                appContext.startActivity(intent);
                            }
                        } else if (item.key.equals("SIGNIN")) {
                            final Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Started through the host activity, so the result with code 3 goes to
                            // the activity's onActivityResult and not to this fragment's.
                            getActivity().startActivityForResult(intent, 3);
                        } else if (item.key.equals("SIGNUP")) {
                            final Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // As with sign-in, the host activity receives the result, here with
                            // code 7.
                            getActivity().startActivityForResult(intent, 7);
                        } else if (item.key.equals("SIGNOUT")) {
                            // Asks for confirmation first; the No button has no listener and only
                            // dismisses the dialog.
                            new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(getString(R.string.sign_out_prompt)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Local state is cleared before the background task runs, so
                                    // the navigation refresh or card reload below already sees a
                                    // signed-out module.
                                    module.user = null;
                                    appContext.credentialStore.setToken(module, null);
                                    appContext.credentialStore.setTokenKey(module, null);
                                    // The server sign-out runs in the background, while navigation
                                    // is refreshed at once from the cleared local state. Another
                                    // host has no navigation, so there the cards are reloaded.
                                    new SignOutTask().execute(new Void[0]);
                                    if (getActivity() instanceof MainActivity) {
                                        ((MainActivity) getActivity()).refreshNavigation();
                                    } else {
                                        loadTask = new CardLoadTask();
                                        loadTask.execute(new Void[0]);
                                    }
                                }
                            }).setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }

        }
    }

    /**
     * Forum card with the people and statistics entries.
     */
    public final class ForumStatsCard extends CardWithList {

        /** Items */
        private List<ListObject> items;

        /**
         * Constructor
         * @param context
         */
        public ForumStatsCard(final Context context) {
            // Builds nothing by itself; header and rows come from the init methods when init is
            // called.
            super(context);
        }

        /**
         * Builds the card header.
         * @return
         */
        @Override
        protected final CardHeader initCardHeader() {
            final StatsHeader header = new StatsHeader(this.mContext);
            // This header always shows the fixed forum title and no icon URL.
            header.mTitle = getString(R.string.forum);
            return header;
        }

        @Override
        protected final void initCard() {
            a(false);
        }

        @Override
        protected final List<ListObject> initChildren() {
            items = new ArrayList<ListObject>();
            // People needs a loaded config, the feature not disabled, and either guest access set
            // to exactly "1" or a signed-in user. For example, a guest with guestPeopleEnabled "0"
            // sees only Statistics.
            if (module.forumConfig != null && !module.isPeopleDisabled()
                    && (module.forumConfig.guestPeopleEnabled != null && module.forumConfig.guestPeopleEnabled.equals("1")
                    || module.isSignedIn())) {
                final StatsItem openPeople = new StatsItem(this);
                openPeople.label = getString(R.string.people);
                openPeople.key = "PEOPLE";
                openPeople.iconRes = R.drawable.ic_group_grey600_48dp;
                items.add(openPeople);
            }

            // Statistics is added unconditionally, so this card always has at least one row.
            final StatsItem openStatistics = new StatsItem(this);
            openStatistics.label = getString(R.string.statistics);
            openStatistics.key = "STATISTICS";
            openStatistics.iconRes = R.drawable.ic_view_list_grey600_18dp;
            items.add(openStatistics);

            return items;
        }

        @Override
        public final View a(ListObject cardMainContent, View convertView) {

            // Same binding as the account rows, casting to StatsItem because initChildren only
            // adds StatsItems.
            TextView labelView = (TextView) convertView.findViewById(R.id.row_label);
            TextView valueView = (TextView) convertView.findViewById(R.id.row_value);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
            StatsItem item = (StatsItem) cardMainContent;

            labelView.setText(item.label);
            valueView.setText(item.value);
            iconView.setImageResource(item.iconRes);
            // Matches the account card's tint, so both cards look alike.
            iconView.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }

        @Override
        public final int getChildLayoutId() {
            if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * This class provides a simple HEADER Layout
         */
        public final class StatsHeader extends CardHeader {

            /**
             * initCardHeader never sets this, so as built here the header icon is hidden.
             */
            public String iconUrl;

            /**
             * Constructor.
             * @param context
             */
            public StatsHeader(final Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            /**
             * Binds the header icon and title.
             * @param parent
             */
            @Override
            public final void a(final View parent) {

                if (parent != null) {
                    final SimpleDraweeView headerIcoView = (SimpleDraweeView) parent.findViewById(R.id.card_header_ico);
                    if (headerIcoView != null) {
                        // An empty URL hides the icon view entirely, unlike the account header,
                        // which falls back to a default avatar.
                        if (TextUtils.isEmpty(iconUrl)) {
                            headerIcoView.setVisibility(View.GONE);
                        } else {
                            try {
                                final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build();
                                headerIcoView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(request).setAutoPlayAnimations(false)
                                        .setOldController(headerIcoView.getController()).build());
                            } catch (final Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    final TextView headerTitle = (TextView) parent.findViewById(R.id.card_header_title);
                    if (headerTitle != null) {
                        // Title colour follows the same "DARK" test used throughout the fragment.
                        headerTitle.setText(mTitle);
                        if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                            headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * This class provides a basic item object for the CardWithList
         */
        public final class StatsItem extends DefaultListObject {

            /**
             * Same fields as AccountMenuItem; key selects which screen a tap opens.
             */
            public String label;
            public String value;
            public String key;
            public int iconRes;

            public StatsItem(final Card parentCard) {
                super(parentCard);
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void a(ListObject cardMainContent) {
                        StatsItem item = (StatsItem) cardMainContent;

                        // Only STATISTICS and PEOPLE are handled; any other key makes a tap do
                        // nothing.
                        if (item.key.equals("STATISTICS")) {
                            final Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("PEOPLE")) {
                            final Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Loads module data in the background, then rebuilds both cards on the main thread and fades
     * out the progress bar.
     */
    private final class CardLoadTask extends BackgroundTask {

        @Override
        protected final void onPreExecute() {
            // getView is null when the fragment has no view yet; the exception is logged and the
            // load still runs.
            try {
                ((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
            } catch (final Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final Object doInBackground() {
            // The loader's boolean result is passed on to onPostExecute, which does not check it;
            // the cards are built from whatever module state is present.
            return this.loadModuleData();
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The fragment may have been detached while loading; touching cards or resources then
            // would fail, so the result is dropped.
            if (!isAdded()) {
                return;
            }

            // Create Account Card

            AccountCard accountCardData = new AccountCard(appContext);
            accountCardData.init();

            // The first load attaches a card; later loads replace it so the existing view shows
            // the new contents.
            if (accountCard.getCard() == null) {

                accountCard.setCard(accountCardData);
            } else {
                accountCard.replaceCard(accountCardData);
            }

            // Shown only now, after the card is attached, so the user never sees an empty frame.
            accountCard.setVisibility(View.VISIBLE);

            // Create ForumStatsCard

            ForumStatsCard statsCardData = new ForumStatsCard(appContext);
            statsCardData.init();

            if (forumCard.getCard() == null) {

                forumCard.setCard(statsCardData);
            } else {
                forumCard.replaceCard(statsCardData);
            }

            forumCard.setVisibility(View.VISIBLE);

            try {
                if (getView() != null) {
                    ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                    // Fade-out first; ProgressFadeListener sets the bar to GONE once the animation
                    // ends.
                    Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                    fadeOut.setAnimationListener(new ProgressFadeListener(progress));
                    progress.startAnimation(fadeOut);
                }
            } catch (final Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns true when config and user loading finished without throwing, false after logging
         * any exception.
         */
        private Boolean loadModuleData() {
            try {
                // Config is fetched only when missing, so a refresh reuses an already loaded
                // config.
                if (module.forumConfig == null) {
                    appContext.forumDataStore.loadConfig(moduleId);
                }

                // A user already held by the module is not reloaded; after sign-out the dialog
                // sets it to null, so the next load fetches it again.
                if (module.user == null) {
                    // When the data store holds no session token, the stored token and key for
                    // this module are restored first so loadUser can authenticate.
                    if (!appContext.forumDataStore.hasToken()) {
                        final String token = appContext.credentialStore.getToken(module);
                        final String tokenKey = appContext.credentialStore.getTokenKey(module);
                        appContext.forumDataStore.setToken(token, tokenKey);
                    }

                    appContext.forumDataStore.loadUser(moduleId);
                }
            } catch (final Exception ex) {
                ErrorLogger.log(ex);
                // Any failure in config or user loading ends the step at once; a config error
                // skips the user load.
                return false;
            }
            return true;
        }
    }

}

/*
 * Shows one forum module's statistics as a themed card list, with a refresh action in the options
 * menu. onActivityCreated reads the module id from the arguments, looks up the module, hides both
 * the card and the empty text, then starts LoadStatisticsTask. That task loads the module config
 * if it is missing, then fetches the statistics. Its onPostExecute turns each non-null count into
 * a formatted StatisticRow, wraps them in a StatisticsCard, and shows either the card or the empty
 * text before fading out the progress bar. The refresh item and onActivityResult start new loads,
 * and a "DARK" PrimaryBgColor selects the dark layouts and colours everywhere.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.wellaren.model.forum.ForumModule;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.model.StatisticRow;
import com.wellaren.context.ApplicationContext;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.wellaren.manager.ForumDataStore;
import com.wellaren.task.BackgroundTask;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.islam.is.light.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {

    /**
     * Read from the "ARG_MODULE_ID" argument in onActivityCreated; the same id is used for the
     * store lookup and for both background calls.
     */
    protected long moduleId;
    protected ApplicationContext appContext;
    private ForumModule forum;
    /**
     * Holds the most recent load; the refresh item checks its status so it does not start a second
     * load while one is still in progress.
     */
    private LoadStatisticsTask loadTask;
    /**
     * statisticsCard and emptyView are looked up once in onActivityCreated and reused by every
     * later onPostExecute; after each finished load exactly one of them is visible.
     */
    private CardViewNative statisticsCard;
    private TextView emptyView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked and the refresh item does not
        // appear.
        setHasOptionsMenu(true);
        // The application object must be an ApplicationContext, otherwise this cast throws
        // ClassCastException.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        // The comparison is exact and case-sensitive; any value other than "DARK" selects the
        // light layout.
        if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
            root = inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            root = inflater.inflate(R.layout.forum_statistics_light, null);
        }
        return root;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bundle.getLong returns 0 when the key is absent, so a missing argument looks up module
        // 0.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        forum = appContext.forumDataStore.getModule(moduleId);
        // The views are found through the activity rather than the fragment root; onCreateView has
        // already run at this point, so they exist.
        statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
        // Both views start hidden, so neither the card nor the empty message shows until the first
        // result arrives.
        statisticsCard.setVisibility(View.GONE);
        emptyView = (TextView) getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);
        loadTask = new LoadStatisticsTask();
        loadTask.execute(new Void[0]);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);
        try {
            MenuItem item = menu.findItem(R.id.menu_refresh);
            // Parses the action bar colour and picks the refresh icon matching its contrast
            // colour, so a white contrast gives the white icon. An unparsable colour string throws
            // here, is logged, and leaves the icon defined in the menu resource.
            if (ColorUtils.getContrastColor(Color.parseColor(appContext.configManager.config.ActionBarBgColor)) == Color.WHITE) {
                item.setIcon(R.drawable.ic_refresh_white_24dp);
            } else {
                item.setIcon(R.drawable.ic_refresh_black_24dp);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            //refresh
            case R.id.menu_refresh:
                // A new load starts only when there is no task or the previous one reports
                // FINISHED. A tap while a load is pending or running is ignored, so two quick taps
                // give one load.
                if (loadTask == null || loadTask.status == BackgroundTask.Status.FINISHED) {
                    loadTask = new LoadStatisticsTask();
                    loadTask.execute(new Void[0]);
                }
                break;
            default:
                break;
        }

        // For every item, including refresh, the return value comes from the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads whenever request code 111 comes back, whatever the resultCode or data. It skips
        // the status check used by refresh and simply replaces the field's reference to any
        // earlier task.
        if (requestCode == 111) {
            loadTask = new LoadStatisticsTask();
            loadTask.execute(new Void[0]);
        }
    }

    /**
     * Supplies the fetch in doInBackground and the UI update in onPostExecute; onPreExecute only
     * reveals the progress bar.
     */
    private final class LoadStatisticsTask extends BackgroundTask {
        @Override
        protected final void onPreExecute() {
            //show progress
            try {
                // getView can be null here; the resulting exception is caught and logged so the
                // load still proceeds without a visible spinner.
                ProgressBar progress = (ProgressBar) ForumStatisticsFragment.this.getView().findViewById(R.id.progress);
                progress.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The value comes from doInBackground, which is the loadStatistics result or null if
            // that call threw.
            ForumDataStore.ServiceResult<ForumStatistics> serviceResult = (ForumDataStore.ServiceResult<ForumStatistics>) result;
            //add to view
            if (ForumStatisticsFragment.this.isAdded()) {

                // A result counts as usable only if it is non-null, marked success, and carries
                // data.
                if (serviceResult != null && serviceResult.success && serviceResult.data != null) {

                    // Uses the default locale's number pattern, so in an English locale 1234567
                    // becomes "1,234,567".
                    DecimalFormat myFormatter = new DecimalFormat();

                    List<StatisticRow> list = new ArrayList<StatisticRow>();

                    // Each count is optional and null ones are skipped, so rows always keep this
                    // order: threads, posts, members, active, online, guests.
                    if (serviceResult.data.totalThreads != null) {
                        StatisticRow totalThreadRow = new StatisticRow();
                        totalThreadRow.label = ForumStatisticsFragment.this.getString(R.string.total_threads);
                        totalThreadRow.value = myFormatter.format(serviceResult.data.totalThreads);
                        list.add(totalThreadRow);
                    }

                    if (serviceResult.data.totalPosts != null) {
                        StatisticRow totalPostRow = new StatisticRow();
                        totalPostRow.label = ForumStatisticsFragment.this.getString(R.string.total_posts);
                        totalPostRow.value = myFormatter.format(serviceResult.data.totalPosts);
                        list.add(totalPostRow);
                    }

                    if (serviceResult.data.totalMembers != null) {
                        StatisticRow totalMemberRow = new StatisticRow();
                        totalMemberRow.label = ForumStatisticsFragment.this.getString(R.string.total_members);
                        totalMemberRow.value = myFormatter.format(serviceResult.data.totalMembers);
                        list.add(totalMemberRow);
                    }

                    if (serviceResult.data.activeMembers != null) {
                        StatisticRow activeMemberRow = new StatisticRow();
                        activeMemberRow.label = ForumStatisticsFragment.this.getString(R.string.active_members);
                        activeMemberRow.value = myFormatter.format(serviceResult.data.activeMembers);
                        list.add(activeMemberRow);
                    }

                    if (serviceResult.data.totalOnline != null) {
                        StatisticRow onlineMemberRow = new StatisticRow();
                        onlineMemberRow.label = ForumStatisticsFragment.this.getString(R.string.total_online);
                        onlineMemberRow.value = myFormatter.format(serviceResult.data.totalOnline);
                        list.add(onlineMemberRow);
                    }

                    if (serviceResult.data.guestOnline != null) {
                        StatisticRow guestRow = new StatisticRow();
                        guestRow.label = ForumStatisticsFragment.this.getString(R.string.guest_online);
                        guestRow.value = myFormatter.format(serviceResult.data.guestOnline);
                        list.add(guestRow);
                    }

                    // A successful result whose six counts are all null gives an empty list, which
                    // shows the empty view like a failure but without a toast.
                    if (list.size() > 0) {
                        // items is assigned before init, so the list is in place when rows are
                        // built from it.
                        StatisticsCard card = new StatisticsCard(appContext);
                        card.items = list;
                        card.init();
                        // The first load sets the card; later loads replace it, so a refresh
                        // updates the same view in place.
                        if (statisticsCard.getCard() == null) {
                            statisticsCard.setCard(card);
                        } else {
                            statisticsCard.replaceCard(card);
                        }

                        statisticsCard.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        statisticsCard.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // On failure the card is hidden, and the server message is shown only when it
                    // is non-empty.
                    statisticsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    if (serviceResult != null && serviceResult.message != null && serviceResult.message.length() > 0) {
                        //got error
                        Toast.makeText(ForumStatisticsFragment.this.getActivity(), serviceResult.message, Toast.LENGTH_LONG).show();
                    }
                }

                //hide progress
                try {
                    // Fades the bar out; the listener then sets GONE when the fade ends, because
                    // the animation alone leaves its visibility unchanged.
                    if (ForumStatisticsFragment.this.getView() != null) {
                        ProgressBar progress = (ProgressBar) ForumStatisticsFragment.this.getView().findViewById(R.id.progress);
                        Animation animation = AnimationUtils.loadAnimation(ForumStatisticsFragment.this.getActivity(), R.anim.fade_out_fast);
                        animation.setAnimationListener(new ProgressHideListener(progress));
                        progress.startAnimation(animation);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        }

        @Override
        protected final Object doInBackground() {
            return loadStatistics();
        }

        @Override
        protected final void onCancelled() {

        }

        //load statistics
        private ForumDataStore.ServiceResult<ForumStatistics> loadStatistics() {
            // Stays null if either call below throws; onPostExecute treats null as a failure with
            // no toast.
            ForumDataStore.ServiceResult<ForumStatistics> result = null;
            try {
                //load the module configuration when it is missing
                if (forum.forumConfig == null) {
                    appContext.forumDataStore.loadConfig(moduleId);
                }
                // Runs after any config load, so the statistics request sees the config when it
                // was missing at the start.
                result = appContext.forumDataStore.getStatistics(moduleId);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return result;
        }
    }

    /**
     * Holds the label, value and icon for one displayed line; clicking a row shows its full value.
     */
    public final class StatisticsRow extends CardWithList.DefaultListObject {


        public String labelText;
        public String valueText;
        public int iconRes;

        public StatisticsRow(Card card) {
            super(card);

            setOnItemClickListener(new CardWithList.OnItemClickListener() {
                @Override
                public final void a(CardWithList.ListObject item) {
                    StatisticsRow row = (StatisticsRow) item;
                    // Toasts the untruncated valueText, so a value shortened in the list can still
                    // be read in full.
                    Toast.makeText(appContext, row.valueText, Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    /**
     * Turns the StatisticRow list in items into list rows; items must be set by the caller before
     * init.
     */
    public final class StatisticsCard extends CardWithList {

        /**
         * initChildren() iterates items, so it must be non-null whenever rows are built.
         */
        List<StatisticRow> items;
        /**
         * Rebuilt from scratch on every initChildren call, not appended to.
         */
        private List<ListObject> rows;

        public StatisticsCard(Context context) {
            super(context);
        }

        @Override
        protected final CardHeader initCardHeader() {

            // The header gets only a title; imageUrl is never assigned in this code, so its icon
            // is hidden when the header view is bound.
            HeaderCard h = new HeaderCard(mContext);
            h.mTitle = ForumStatisticsFragment.this.getString(R.string.statistics);

            return h;
        }

        @Override
        protected final void initCard() {
            a(false);
        }

        @Override
        protected final List<ListObject> initChildren() {

            rows = new ArrayList<ListObject>();

            // Creates one row per entry, in the same order, and gives every row the same grey list
            // icon.
            for (int i = 0; i < items.size(); i++) {
                StatisticsRow row = new StatisticsRow(this);
                row.labelText = items.get(i).label;
                row.valueText = items.get(i).value;
                row.iconRes = R.drawable.ic_view_list_grey600_18dp;

                rows.add(row);
            }

            return rows;
        }

        @Override
        public final int getChildLayoutId() {
            // Evaluated on each call, so the row layout follows the current theme setting.
            if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }

        @Override
        public final View a(ListObject row, View view) {
            TextView label = (TextView) view.findViewById(R.id.row_label);
            TextView value = (TextView) view.findViewById(R.id.row_value);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);

            StatisticsRow statisticsRow = (StatisticsRow) row;
            label.setText(statisticsRow.labelText);
            // Values over 20 characters keep their first 19 plus "...": a 25-character value shows
            // 22 characters, while one of exactly 20 is shown whole.
            if (statisticsRow.valueText.length() > 20) {
                value.setText(statisticsRow.valueText.substring(0, 19) + "...");
            } else {
                value.setText(statisticsRow.valueText);
            }

            icon.setImageResource(statisticsRow.iconRes);
            // Tints every icon with the same semi-transparent blue (alpha 200), whatever colour
            // the drawable has.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return view;
        }

        public final class HeaderCard extends CardHeader {
            public String imageUrl;

            public HeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public final void a(View view) {
                // A null view returns at once, leaving nothing to bind.
                if (view == null) return;

                SimpleDraweeView visibleIcon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                if (visibleIcon != null) {
                    // A null or empty URL hides the icon. Otherwise Fresco loads the URL with
                    // animation autoplay off, reusing the previous controller, and any parse or
                    // build error is logged.
                    if (TextUtils.isEmpty(imageUrl))
                        visibleIcon.setVisibility(View.GONE);
                    else
                        try {
                            visibleIcon.setController(Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build()).setAutoPlayAnimations(false)
                                    .setOldController(visibleIcon.getController()).build());
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                }
                TextView visibleTitle = (TextView) view.findViewById(R.id.card_header_title);
                if (visibleTitle != null) {
                    visibleTitle.setText(mTitle);
                    // The title colour uses the same "DARK" test as the layouts, picking the dark
                    // or light theme title colour.
                    if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                        visibleTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        visibleTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }

            }
        }
    }

    /**
     * Carries the progress bar into the fade-out animation; only the end callback acts.
     */
    final class ProgressHideListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progress) {
            progressBar = progress;
        }

        @Override
        public final void onAnimationStart(Animation paramAnimation) {
        }

        @Override
        public final void onAnimationRepeat(Animation paramAnimation) {
        }

        @Override
        public final void onAnimationEnd(Animation paramAnimation) {
            // Hiding it after the fade keeps the bar from taking space or showing again once the
            // animation ends.
            progressBar.setVisibility(View.GONE);
        }
    }
}

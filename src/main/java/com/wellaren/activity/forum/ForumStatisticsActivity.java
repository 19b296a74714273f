/*
 * Hosts the statistics fragment and hands it the module id the activity was started with.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.forum.account.ForumStatisticsFragment;

/**
 * The statistics screen of the forum module named by the intent's ARG_MODULE_ID.
 */
public final class ForumStatisticsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on a first start, because after a recreation the fragment manager brings
        // back the fragment it had.
        if (savedInstanceState == null) {
            final Bundle args = new Bundle();
            // An intent without the extra yields 0.
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            final ForumStatisticsFragment fragment = new ForumStatisticsFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}

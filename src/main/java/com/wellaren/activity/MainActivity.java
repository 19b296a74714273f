/*
 * Opens the app on the account screen of the first forum module in the settings, passing that
 * module's id to the fragment as ARG_MODULE_ID. refreshNavigation swaps in a new fragment, which
 * builds the screen again from the module's current state.
 */
package com.wellaren.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;

/**
 * The launcher: the account screen of the configured forum module.
 */
public final class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment it already had, so a
        // fragment is built here only on a first start.
        if (savedInstanceState == null) {
            refreshNavigation();
        }
    }

    /**
     * Shows the account screen anew, built from the module's current state.
     */
    public void refreshNavigation() {
        final Bundle args = new Bundle();
        // This always takes the first module, so the settings must list at least one.
        args.putLong("ARG_MODULE_ID", ((ApplicationContext) getApplicationContext()).configManager.config.forumModules.get(0).id);
        final ForumAccountFragment fragment = new ForumAccountFragment();
        fragment.setArguments(args);
        // replace drops the fragment already in the content view, so repeated calls leave a single
        // account screen attached.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}

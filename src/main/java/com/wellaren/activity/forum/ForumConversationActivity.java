package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/**
 * Opened from the account screen with ARG_MODULE_ID; its screen is not part of this project.
 */
public final class ForumConversationActivity extends AppCompatActivity {
}

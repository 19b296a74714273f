/*
 * Persists one token and one key per forum module in a private preferences file. The keys carry
 * the module id, so each id has its own pair.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.model.forum.ForumModule;

/**
 * Keeps each forum module's token and key across app starts; a null value clears it.
 */
public final class CredentialStore {
    private final SharedPreferences preferences;

    public CredentialStore(final Context context) {
        this.preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    public String getToken(final ForumModule module) {
        // Returns null when nothing has been saved for this module.
        return preferences.getString("token_" + module.id, null);
    }

    public String getTokenKey(final ForumModule module) {
        return preferences.getString("tokenKey_" + module.id, null);
    }

    public void setToken(final ForumModule module, final String value) {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background, and putting null removes the key.
        preferences.edit().putString("token_" + module.id, value).apply();
    }

    public void setTokenKey(final ForumModule module, final String value) {
        preferences.edit().putString("tokenKey_" + module.id, value).apply();
    }
}

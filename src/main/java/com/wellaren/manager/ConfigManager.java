/*
 * Parses the settings file once, in the constructor, into a public Config that the rest of the app
 * reads and tests change directly. A missing file, bad JSON or any absent key stops app start with
 * an IllegalStateException that wraps the cause. Modules keep the order they have in the file.
 */
package com.wellaren.manager;

import android.content.Context;

import com.wellaren.model.forum.ForumModule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Reads the app's settings from assets/settings.json: its colours and the forum modules with
 * their servers' addresses.
 */
public final class ConfigManager {
    public final Config config = new Config();

    public ConfigManager(final Context context) {
        try (InputStream in = context.getAssets().open("settings.json")) {
            // With the \A delimiter, next() returns the whole stream as one token.
            final JSONObject settings = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            config.PrimaryBgColor = settings.getString("PrimaryBgColor");
            config.ActionBarBgColor = settings.getString("ActionBarBgColor");
            final JSONArray modules = settings.getJSONArray("forumModules");
            for (int i = 0; i < modules.length(); i++) {
                final ForumModule module = new ForumModule();
                // Each module needs both id and url, because getLong and getString throw when
                // either is missing.
                module.id = modules.getJSONObject(i).getLong("id");
                module.url = modules.getJSONObject(i).getString("url");
                config.forumModules.add(module);
            }
        } catch (final IOException | JSONException ex) {
            throw new IllegalStateException("assets/settings.json can't be read", ex);
        }
    }

    public static final class Config {
        /** "DARK" selects the dark layouts; any other value the light ones. */
        public String PrimaryBgColor;
        public String ActionBarBgColor;
        /**
         * ForumDataStore searches this same list object, so state loaded onto a module is also
         * visible through the config.
         */
        public final List<ForumModule> forumModules = new ArrayList<ForumModule>();
    }
}

/*
 * Builds the app-wide managers once, when the process starts. The settings are read first because
 * the forum data store is handed their module list, so both work on the same ForumModule objects.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.wellaren.manager.ConfigManager;
import com.wellaren.manager.CredentialStore;
import com.wellaren.manager.ForumDataStore;

/**
 * The app: its settings, the forum data store and the saved credentials, shared by every screen.
 */
public final class ApplicationContext extends Application {
    public ConfigManager configManager;
    public ForumDataStore forumDataStore;
    public CredentialStore credentialStore;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco has to be initialized before any of its drawee views is inflated.
        Fresco.initialize(this);
        configManager = new ConfigManager(this);
        forumDataStore = new ForumDataStore(configManager.config.forumModules);
        credentialStore = new CredentialStore(this);
    }
}

/*
 * Talks to each forum module's server through call, which posts the single held token and key to
 * the module's address plus an action name and parses the whole answer as JSON. The public methods
 * turn that answer into model objects. loadConfig and loadUser store their result on the
 * ForumModule, and getStatistics returns it. setToken must come before a load for the forum to
 * recognise the member. Every method blocks until the answer arrives.
 */
package com.wellaren.manager;

import com.wellaren.model.forum.ForumConfig;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.model.forum.ForumUser;
import com.wellaren.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

/**
 * Loads each forum module's data from its server. Every call posts the held token and key to
 * the module's address and reads the answer {"success", "message", "data"}. An unreachable
 * server throws.
 */
public final class ForumDataStore {
    /**
     * One pair serves every module, so whichever module id a call names, these two values are what
     * it sends.
     */
    public String token;
    public String tokenKey;

    /**
     * This is the config's own list, not a copy, so the modules found here are the ones the rest
     * of the app holds.
     */
    private final List<ForumModule> modules;

    public ForumDataStore(final List<ForumModule> modules) {
        this.modules = modules;
    }

    /**
     * Linear search, where the first module with the id wins and an unknown id gives null.
     */
    public ForumModule getModule(final long id) {
        for (final ForumModule module : modules) {
            if (module.id == id) {
                return module;
            }
        }
        return null;
    }

    /**
     * Only the token is checked, so a key held without a token still counts as no token.
     */
    public boolean hasToken() {
        return token != null;
    }

    public void setToken(final String token, final String tokenKey) {
        this.token = token;
        this.tokenKey = tokenKey;
    }

    /**
     * The answer must contain a "data" object, and "success" is ignored. A flag the forum leaves
     * out becomes null, and ForumModule reads null as off.
     */
    public void loadConfig(final long id) throws IOException, JSONException {
        final JSONObject data = call(id, "config").getJSONObject("data");
        final ForumConfig config = new ForumConfig();
        config.signUpEnabled = data.optString("signUpEnabled", null);
        config.guestPeopleEnabled = data.optString("guestPeopleEnabled", null);
        config.guestSearchEnabled = data.optString("guestSearchEnabled", null);
        config.messageEnabled = data.optString("messageEnabled", null);
        config.conversationEnabled = data.optString("conversationEnabled", null);
        config.peopleDisabled = data.optString("peopleDisabled", null);
        // Replaces any config loaded earlier.
        getModule(id).forumConfig = config;
    }

    /**
     * Holds the member that the forum finds for the token and key, or null when it refuses them.
     */
    public void loadUser(final long id) throws IOException, JSONException {
        final JSONObject answer = call(id, "user");
        ForumUser user = null;
        // A missing success field throws JSONException.
        if (answer.getBoolean("success")) {
            final JSONObject data = answer.getJSONObject("data");
            user = new ForumUser();
            user.userId = data.getLong("userId");
            user.userName = data.optString("userName", null);
            user.avatarUrl = data.optString("avatarUrl", null);
        }
        // The user is stored even when null, so a refused token clears a member loaded earlier and
        // isSignedIn turns false.
        getModule(id).user = user;
    }

    /**
     * Asks the forum to end the session of the held token and key; false when it did not.
     */
    public boolean signOut(final long id) {
        try {
            // Unlike the load methods, this logs any failure and reports it as false instead of
            // throwing.
            return call(id, "signout").getBoolean("success");
        } catch (final IOException | JSONException ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    public ServiceResult<ForumStatistics> getStatistics(final long id) throws IOException, JSONException {
        final JSONObject answer = call(id, "statistics");
        final ServiceResult<ForumStatistics> result = new ServiceResult<ForumStatistics>();
        // success and message are copied as sent. data stays null when the answer carries no data
        // object.
        result.success = answer.getBoolean("success");
        result.message = answer.optString("message", null);
        final JSONObject data = answer.optJSONObject("data");
        if (data != null) {
            result.data = new ForumStatistics();
            result.data.totalThreads = count(data, "totalThreads");
            result.data.totalPosts = count(data, "totalPosts");
            result.data.totalMembers = count(data, "totalMembers");
            result.data.activeMembers = count(data, "activeMembers");
            result.data.totalOnline = count(data, "totalOnline");
            result.data.guestOnline = count(data, "guestOnline");
        }
        return result;
    }

    private static Long count(final JSONObject data, final String name) throws JSONException {
        // The count is boxed, so an absent one is null rather than 0. A present value that can't
        // be read as a number throws.
        return data.has(name) ? data.getLong(name) : null;
    }

    private JSONObject call(final long id, final String action) throws IOException, JSONException {
        // The action name is appended directly to the module's address, so that address must end
        // where an action name can follow.
        final HttpURLConnection connection = (HttpURLConnection) new URL(getModule(id).url + action).openConnection();
        try {
            // Enabling output makes HttpURLConnection send a POST with the form as its body.
            connection.setDoOutput(true);
            // A null token or key is sent as an empty value. Both are URL-encoded so that
            // characters such as & or = can't split the form.
            final String form = "token=" + URLEncoder.encode(token == null ? "" : token, "UTF-8")
                    + "&key=" + URLEncoder.encode(tokenKey == null ? "" : tokenKey, "UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            // An HTTP error status makes getInputStream throw IOException here instead of
            // returning a body.
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
        } finally {
            // Disconnects on every path, including when writing, reading or parsing throws.
            connection.disconnect();
        }
    }

    /**
     * A forum's answer: whether it succeeded, its message, and its data.
     */
    public static final class ServiceResult<T> {
        public boolean success;
        public String message;
        public T data;
    }
}

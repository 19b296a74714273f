/*
 * Stand-in for the forum's server, which can't be had here. It keeps a small forum's data, read
 * from a JSON data file at its start, and answers the app's data store from it over HTTP on a
 * loopback port: POST /config, /user, /signout and /statistics with the form fields token and
 * key; each answer is {"success", "message", "data"}.
 *
 * The data file: "config" (the forum's flags, sent as they are), "members" ([{"id", "name",
 * "avatar", "token", "key"}]), "threads" ([{"title", "posts": [{"author": member id}]}]),
 * "online" (ids of members online), "guestsOnline" (a number) and, when statistics are turned
 * off, "statisticsOff" (the message of the refusal). A count whose part of the data is missing
 * is not sent; active members are the members with a post.
 *
 * Run alone: ForumStubServer DATA_FILE PORT
 */
package stub.forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public final class ForumStubServer implements HttpHandler {
    private final JSONObject data;
    private final HttpServer server;

    public ForumStubServer(final String dataFile, final int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(final String[] args) throws Exception {
        final ForumStubServer server = new ForumStubServer(args[0], Integer.parseInt(args[1]));
        System.out.println("Forum stand-in server at " + server.url());
    }

    /** The address to give a forum module: http://127.0.0.1:PORT/ */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(final HttpExchange exchange) throws IOException {
        final Map<String, String> form = new HashMap<String, String>();
        for (final String pair : new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().split("&")) {
            final String[] field = pair.split("=", 2);
            form.put(field[0], field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "");
        }
        final JSONObject answer = new JSONObject();
        int status = 200;
        try {
            final String action = exchange.getRequestURI().getPath().substring(1);
            final JSONObject member = member(form.get("token"), form.get("key"));
            if (action.equals("config")) {
                answer.put("success", true).put("data", data.getJSONObject("config"));
            } else if (action.equals("user")) {
                answer.put("success", member != null);
                if (member == null) {
                    answer.put("message", "Unknown token or key");
                } else {
                    answer.put("data", new JSONObject().put("userId", member.getLong("id"))
                            .put("userName", member.getString("name")).put("avatarUrl", member.optString("avatar")));
                }
            } else if (action.equals("signout")) {
                answer.put("success", member != null);
                if (member != null) {
                    member.remove("token");
                }
            } else if (action.equals("statistics")) {
                statistics(answer);
            } else {
                status = 404;
            }
        } catch (final JSONException ex) {
            status = 500;
        }
        final byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The member with this token and key, or null. */
    private JSONObject member(final String token, final String key) throws JSONException {
        final JSONArray members = data.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            final JSONObject member = members.getJSONObject(i);
            if (member.has("token") && member.getString("token").equals(token) && member.getString("key").equals(key)) {
                return member;
            }
        }
        return null;
    }

    private void statistics(final JSONObject answer) throws JSONException {
        if (data.has("statisticsOff")) {
            answer.put("success", false).put("message", data.getString("statisticsOff"));
            return;
        }
        final JSONObject counts = new JSONObject();
        final Set<Long> authors = new HashSet<Long>();
        final JSONArray threads = data.optJSONArray("threads");
        if (threads != null) {
            long posts = 0;
            for (int i = 0; i < threads.length(); i++) {
                final JSONArray threadPosts = threads.getJSONObject(i).getJSONArray("posts");
                posts += threadPosts.length();
                for (int j = 0; j < threadPosts.length(); j++) {
                    authors.add(threadPosts.getJSONObject(j).getLong("author"));
                }
            }
            counts.put("totalThreads", threads.length()).put("totalPosts", posts);
        }
        final JSONArray members = data.optJSONArray("members");
        if (members != null) {
            long active = 0;
            for (int i = 0; i < members.length(); i++) {
                active += authors.contains(members.getJSONObject(i).getLong("id")) ? 1 : 0;
            }
            counts.put("totalMembers", members.length()).put("activeMembers", active);
        }
        if (data.has("online")) {
            counts.put("totalOnline", data.getJSONArray("online").length());
        }
        if (data.has("guestsOnline")) {
            counts.put("guestOnline", data.getLong("guestsOnline"));
        }
        answer.put("success", true).put("data", counts);
    }
}

package com.ralvovo.twitch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvovo.config.BridgeConfig;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.StringJoiner;

import javax.annotation.Nullable;

/**
 * Plain HTTP to Twitch (Helix and OAuth), and the one place the Twitch addresses are read.
 *
 * <p>Addresses come from system properties whose defaults are Twitch's own:
 * {@code ralvovo.twitch.helix}, {@code ralvovo.twitch.oauth} and {@code ralvovo.twitch.eventsub}.
 * They are read on every call, so a test can point them elsewhere before the service starts.
 */
public final class TwitchHttp {

    public static final String HELIX_PROPERTY = "ralvovo.twitch.helix";
    public static final String OAUTH_PROPERTY = "ralvovo.twitch.oauth";
    public static final String EVENTSUB_PROPERTY = "ralvovo.twitch.eventsub";

    /**
     * One limit serves as both the connect timeout and the whole-request timeout, so a Twitch call
     * waits at most about 5 seconds for each.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(5);
    /**
     * A single client is shared by every call so its connections are reused; the per-request
     * timeout is set on each builder below.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    private TwitchHttp() {}

    static String helixBase() {
        return setting(HELIX_PROPERTY, "https://api.twitch.tv/helix");
    }

    static String oauthBase() {
        return setting(OAUTH_PROPERTY, "https://id.twitch.tv/oauth2");
    }

    static URI eventSubUri() {
        return URI.create(setting(EVENTSUB_PROPERTY, "wss://eventsub.wss.twitch.tv/ws"));
    }

    private static String setting(String key, String fallback) {
        String v = System.getProperty(key);
        if (v == null || v.isBlank()) v = fallback;
        v = v.trim();
        // A trailing slash would double up with the paths appended below.
        return v.endsWith("/") ? v.substring(0, v.length() - 1) : v;
    }

    /**
     * An unset id becomes "", so the Client-Id header and the client_id form field are still sent,
     * just empty.
     */
    static String clientId() {
        String id = BridgeConfig.TWITCH_CLIENT_ID.get();
        return id == null ? "" : id.trim();
    }

    /** The configured secret, or "" for a public client. */
    static String clientSecret() {
        String s = BridgeConfig.TWITCH_CLIENT_SECRET.get();
        return s == null ? "" : s.trim();
    }

    static HttpClient client() {
        return CLIENT;
    }

    /** GET {@code helix + pathAndQuery} with the user's token; the response is returned whatever its status. */
    public static HttpResponse<String> helixGet(String pathAndQuery, String userAccessToken)
            throws IOException, InterruptedException {
        HttpRequest req = helix(pathAndQuery, userAccessToken).GET().build();
        // send does not throw on 4xx or 5xx; callers must check the status themselves.
        return CLIENT.send(req, HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> helixPostJson(String path, String userAccessToken, JsonObject body)
            throws IOException, InterruptedException {
        HttpRequest req = helix(path, userAccessToken)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        return CLIENT.send(req, HttpResponse.BodyHandlers.ofString());
    }

    private static HttpRequest.Builder helix(String path, String token) {
        // The path is appended as given. It must start with "/" and have its query already
        // encoded, since URI.create throws IllegalArgumentException on illegal characters.
        return HttpRequest.newBuilder(URI.create(helixBase() + path))
                .timeout(TIMEOUT)
                .header("Authorization", "Bearer " + token)
                .header("Client-Id", clientId());
    }

    /**
     * POST a form to {@code oauth + path} (e.g. "/device", "/token"). The client id, and the
     * secret when one is configured, are added here so no caller forgets them.
     */
    static HttpResponse<String> oauthPost(String path, Map<String, String> form)
            throws IOException, InterruptedException {
        StringJoiner body = new StringJoiner("&");
        // client_id always comes first. A form entry with the same key would be sent a second
        // time, not replace it.
        body.add("client_id=" + enc(clientId()));
        if (!clientSecret().isEmpty()) body.add("client_secret=" + enc(clientSecret()));
        for (Map.Entry<String, String> e : form.entrySet()) body.add(enc(e.getKey()) + "=" + enc(e.getValue()));
        HttpRequest req = HttpRequest.newBuilder(URI.create(oauthBase() + path))
                .timeout(TIMEOUT)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        return CLIENT.send(req, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * This is form encoding, so a space becomes "+": "a b&c" is sent as "a+b%26c". A null key or
     * value is sent as "".
     */
    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /** The body as a JSON object; null when blank, not JSON, or not an object. Never throws. */
    @Nullable
    public static JsonObject parseObject(@Nullable String body) {
        if (body == null || body.isBlank()) return null;
        try {
            JsonElement el = JsonParser.parseString(body);
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A string member, or "" when missing, null or not a primitive. */
    static String str(@Nullable JsonObject o, String key) {
        // JSON null is not a primitive, so it gives "". A number or boolean is returned as its
        // text, such as "12" or "true".
        if (o == null || !o.has(key) || !o.get(key).isJsonPrimitive()) return "";
        return o.get(key).getAsString();
    }

    /** A number member, or {@code fallback} when missing or not a number. */
    static long num(@Nullable JsonObject o, String key, long fallback) {
        if (o == null || !o.has(key) || !o.get(key).isJsonPrimitive()) return fallback;
        try {
            // A quoted whole number such as "42" is read as well. Text that is not a whole number,
            // or a boolean, gives the fallback.
            return o.get(key).getAsLong();
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A nested object, or null. */
    @Nullable
    static JsonObject obj(@Nullable JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }
}

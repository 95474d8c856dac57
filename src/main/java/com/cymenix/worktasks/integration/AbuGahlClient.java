/*
 * Sends free text to a configured HTTP endpoint and maps the JSON reply onto a Result with title,
 * deadline, priority and notes. parseText and test share the isConfigured gate, the same request
 * fields and the post helper. post throws on any status of 400 or more, and each worker's catch
 * turns any exception into ok false with a readable error. Endpoint and token are read on the
 * caller's thread before the work is queued, and each Result reaches the callback through MAIN.
 */
package com.cymenix.worktasks.integration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cymenix.worktasks.data.Task;
import com.cymenix.worktasks.util.Prefs;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Client for the task-parsing endpoint: POSTs JSON { text, now, locale } with an
 * optional Bearer token from Prefs.token() on a single-thread executor and
 * delivers results on the main thread.
 */
public class AbuGahlClient {

    /**
     * Error value set on Result when the endpoint is missing or not http(s); callers can compare
     * Result.error with it.
     */
    public static final String STATE_NOT_CONFIGURED = "not_configured";

    /**
     * ok stays false unless a parse succeeds, deadline stays 0 when the reply has none, and
     * priority holds a Task.PRIORITY_* value.
     */
    public static class Result {
        public boolean ok;
        public String title;
        public long deadline;
        public int priority = 0;
        public String notes = "";
        public String error = "";
    }

    public interface Callback {
        void onResult(Result result);
    }

    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** true when the endpoint looks like a usable http(s) URL. */
    public static boolean isConfigured(Context ctx) {
        String ep = Prefs.endpoint(ctx);
        return ep != null && (ep.startsWith("http://") || ep.startsWith("https://"));
    }

    /** Parse arbitrary text into a structured Result. */
    public static void parseText(Context ctx, String text, Callback cb) {
        if (!isConfigured(ctx)) {
            Result r = new Result();
            r.ok = false;
            r.error = STATE_NOT_CONFIGURED;
            // Posted rather than called directly, so the callback runs later on the main thread
            // even for this early failure.
            MAIN.post(() -> cb.onResult(r));
            return;
        }

        final String endpoint = Prefs.endpoint(ctx);
        final String token = Prefs.token(ctx);

        IO.execute(() -> {
            Result result = new Result();
            try {
                JSONObject payload = new JSONObject();
                payload.put("text", text);
                // Local time in the device's default zone, with no offset or milliseconds.
                String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
                payload.put("now", now);
                payload.put("locale", "ar-EG");

                String response = post(endpoint, token, payload.toString());
                JSONObject json = new JSONObject(response);

                result.title = json.optString("title", "");

                String deadlineStr = json.optString("deadline", "");
                if (!deadlineStr.isEmpty()) {
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    // Keeps the first 19 characters, the length of yyyy-MM-ddTHH:mm:ss, so a
                    // suffix such as ".000Z" or "+02:00" is dropped and the time is read in the
                    // device's default zone. A shorter or differently shaped value throws
                    // ParseException.
                    Date d = fmt.parse(deadlineStr.substring(0, Math.min(19, deadlineStr.length())));
                    result.deadline = d.getTime();
                }

                String priority = json.optString("priority", "normal");
                // Matched case-insensitively; any other value, or a missing one, becomes normal.
                if ("urgent".equalsIgnoreCase(priority)) {
                    result.priority = Task.PRIORITY_URGENT;
                } else if ("important".equalsIgnoreCase(priority)) {
                    result.priority = Task.PRIORITY_IMPORTANT;
                } else {
                    result.priority = Task.PRIORITY_NORMAL;
                }

                result.notes = json.optString("notes", "");
                // Success requires a non-empty title, so a reply without one gives ok false with
                // error left empty.
                result.ok = result.title != null && !result.title.isEmpty();
            } catch (Exception e) {
                result.ok = false;
                // Network, HTTP, JSON and date errors all land here as "ClassName: message".
                result.error = e.getClass().getSimpleName() + ": " + e.getMessage();
            }
            MAIN.post(() -> cb.onResult(result));
        });
    }

    /** Ping the endpoint with a tiny test payload to verify reachability. */
    public static void test(Context ctx, Callback cb) {
        if (!isConfigured(ctx)) {
            Result r = new Result();
            r.ok = false;
            r.error = STATE_NOT_CONFIGURED;
            MAIN.post(() -> cb.onResult(r));
            return;
        }

        final String endpoint = Prefs.endpoint(ctx);
        final String token = Prefs.token(ctx);

        IO.execute(() -> {
            Result result = new Result();
            try {
                JSONObject payload = new JSONObject();
                payload.put("text", "اختبار الاتصال");
                String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
                payload.put("now", now);
                payload.put("locale", "ar-EG");

                String response = post(endpoint, token, payload.toString());
                // Any non-empty body with a status below 400 counts as reachable, and the raw body
                // is returned in title.
                result.ok = response != null && !response.isEmpty();
                result.title = response;
            } catch (Exception e) {
                result.ok = false;
                result.error = e.getClass().getSimpleName() + ": " + e.getMessage();
            }
            MAIN.post(() -> cb.onResult(result));
        });
    }

    private static String post(String endpoint, String token, String payload) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        conn.setRequestMethod("POST");
        // Allows 15 s to connect and 25 s per read; a timeout throws and becomes an error Result.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(25000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (token != null && !token.isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        try (OutputStream os = conn.getOutputStream()) {
            os.write(payload.getBytes(StandardCharsets.UTF_8));
        }

        int code = conn.getResponseCode();
        // A status of 400 or above reads the error stream so the server's message ends up in the
        // exception. That stream can be null, which leaves the body empty.
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        StringBuilder out = new StringBuilder();
        if (in != null) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    // readLine drops line breaks, so lines are joined with no separator.
                    out.append(line);
                }
            }
        }
        conn.disconnect();

        if (code >= 400) {
            // Example message: "HTTP 401 " followed by the body text.
            throw new IllegalStateException("HTTP " + code + " " + out);
        }
        return out.toString();
    }
}

package com.cymenix.worktasks.sync;

import java.net.URI;
import java.util.Locale;

/**
 * Pure (Android-free) helpers for turning a sync source URL into a poll URL, and for deriving its topic so
 * two URLs can be compared.
 */
public class SyncSource {

    /**
     * Normalize a source URL for polling. For an ntfy URL the query and a trailing {@code /json}, {@code /raw}
     * or {@code /sse} are dropped and the "/json?poll=1&since=all" view is returned; anything else is returned
     * as given, minus trailing slashes.
     */
    public static String pollUrl(String sourceUrl) {
        if (sourceUrl == null) return "";
        String s = sourceUrl.trim();
        if (s.isEmpty()) return "";
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        int q = s.indexOf('?');
        String body = (q >= 0) ? s.substring(0, q) : s;
        // The ntfy check sees the URL without its query. A non-ntfy URL keeps its query.
        if (!looksLikeNtfy(body)) return s; // unrecognized endpoint; verbatim
        if (body.endsWith("/json")) {
            body = body.substring(0, body.length() - "/json".length());
        } else if (body.endsWith("/raw")) {
            body = body.substring(0, body.length() - "/raw".length());
        } else if (body.endsWith("/sse")) {
            body = body.substring(0, body.length() - "/sse".length());
        }
        return body + "/json?poll=1&since=all";
    }

    /**
     * The URL's topic for comparison: trailing slashes, the query and a {@code /json} or {@code /raw} ending
     * stripped, lower-cased. "" for null or blank input.
     */
    public static String topic(String sourceUrl) {
        if (sourceUrl == null) return "";
        String s = sourceUrl.trim();
        if (s.isEmpty()) return "";
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        int q = s.indexOf('?');
        if (q >= 0) s = s.substring(0, q);
        // Unlike pollUrl, this keeps an /sse ending, so an /sse URL and its plain form compare as
        // different topics.
        if (s.endsWith("/json")) s = s.substring(0, s.length() - "/json".length());
        else if (s.endsWith("/raw")) s = s.substring(0, s.length() - "/raw".length());
        // The whole URL is lower-cased, path included.
        return s.toLowerCase(Locale.US);
    }

    /** Same non-empty topic? */
    public static boolean sameTopic(String a, String b) {
        String ta = topic(a), tb = topic(b);
        // Two blank inputs never count as the same topic.
        return !ta.isEmpty() && ta.equals(tb);
    }

    /** A best-effort check that this endpoint is an ntfy deployment (its host mentions "ntfy"). */
    public static boolean looksLikeNtfy(String sourceUrl) {
        try {
            URI u = URI.create(sourceUrl);
            String host = u.getHost();
            // A URI without a host, such as a bare path, gives false with no substring fallback.
            return host != null && host.toLowerCase(Locale.US).contains("ntfy");
        } catch (Exception e) {
            // This runs only when the URI syntax is rejected; it matches on the whole string.
            return sourceUrl.toLowerCase(Locale.US).contains("ntfy");
        }
    }
}

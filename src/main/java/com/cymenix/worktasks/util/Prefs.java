/*
 * Keeps the app's settings and sync bookkeeping as key-value pairs in one private
 * SharedPreferences file. Each getter supplies its own default when a key is absent. Each setter
 * writes through apply(), which updates the in-memory values at once and saves to disk in the
 * background. The keys cover theme, language, default alerts, URLs, the last sync result, deleted
 * sync ids, a one-time dedupe flag with its report, and a token.
 */
package com.cymenix.worktasks.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class Prefs {
    /** Theme mode: follow the system setting, or force a mode. */
    public static final int THEME_SYSTEM = 0;
    public static final int THEME_LIGHT = 1;
    public static final int THEME_DARK = 2;

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("nwt", Context.MODE_PRIVATE);
    }

    /**
     * An unset mode falls back to THEME_SYSTEM; setThemeMode stores any int without checking it
     * against the three constants.
     */
    public static int themeMode(Context c) { return sp(c).getInt("theme", THEME_SYSTEM); }
    public static void setThemeMode(Context c, int m) { sp(c).edit().putInt("theme", m).apply(); }

    /**
     * The stored string is returned as is; TimeUtil.arabic treats only "en" as English.
     */
    public static String language(Context c) { return sp(c).getString("lang", "ar"); }   // "ar" | "en"
    public static void setLanguage(Context c, String v) { sp(c).edit().putString("lang", v).apply(); }

    /**
     * All four alert defaults read as true until a setter stores false.
     */
    public static boolean defAlert24(Context c) { return sp(c).getBoolean("a24", true); }
    public static boolean defAlert3(Context c) { return sp(c).getBoolean("a3", true); }
    public static boolean defAlert30(Context c) { return sp(c).getBoolean("a30", true); }
    public static boolean defAlertAt(Context c) { return sp(c).getBoolean("aat", true); }

    public static void setDefAlert24(Context c, boolean v) { sp(c).edit().putBoolean("a24", v).apply(); }
    public static void setDefAlert3(Context c, boolean v) { sp(c).edit().putBoolean("a3", v).apply(); }
    public static void setDefAlert30(Context c, boolean v) { sp(c).edit().putBoolean("a30", v).apply(); }
    public static void setDefAlertAt(Context c, boolean v) { sp(c).edit().putBoolean("aat", v).apply(); }

    public static String endpoint(Context c) { return sp(c).getString("endpoint", ""); }
    public static void setEndpoint(Context c, String v) {
        // Null is stored as an empty string and other values are trimmed, so endpoint never
        // returns null for values set here.
        sp(c).edit().putString("endpoint", v == null ? "" : v.trim()).apply();
    }

    /** URL of the sync endpoint. */
    public static String syncUrl(Context c) { return sp(c).getString("sync_url", ""); }
    public static void setSyncUrl(Context c, String v) {
        sp(c).edit().putString("sync_url", v == null ? "" : v.trim()).apply();
    }

    public static long lastSyncAt(Context c) { return sp(c).getLong("sync_at", 0L); }
    public static String lastSyncStatus(Context c) { return sp(c).getString("sync_status", ""); }
    public static int lastSyncImported(Context c) { return sp(c).getInt("sync_imported", 0); }
    public static int lastSyncSkipped(Context c) { return sp(c).getInt("sync_skipped", 0); }
    public static String lastSyncDetail(Context c) { return sp(c).getString("sync_detail", ""); }
    public static void setLastSyncDetail(Context c, String v) {
        sp(c).edit().putString("sync_detail", v == null ? "" : v).apply();
    }
    /**
     * All four results go through one editor, so they are applied together rather than one key at
     * a time.
     */
    public static void setLastSync(Context c, long at, String status, int imported, int skipped) {
        sp(c).edit().putLong("sync_at", at).putString("sync_status", status)
                .putInt("sync_imported", imported).putInt("sync_skipped", skipped).apply();
    }

    /** Remembers a sync id as deleted. */
    public static void markDeleted(Context c, String syncId) {
        // Null or blank ids are ignored, and ids are stored trimmed, so " a " and "a" count as the
        // same id.
        if (syncId == null || syncId.trim().isEmpty()) return;
        // The set returned by getStringSet must not be modified, so a copy is edited and written
        // back.
        Set<String> ids = new HashSet<>(
                sp(c).getStringSet("sync_deleted", new HashSet<>()));
        // add returns false for an id already present, which skips the write.
        if (ids.add(syncId.trim())) sp(c).edit().putStringSet("sync_deleted", ids).apply();
    }

    public static boolean isDeleted(Context c, String syncId) {
        if (syncId == null) return false;
        // The query is trimmed to match how markDeleted stores ids.
        return sp(c).getStringSet("sync_deleted", new HashSet<>()).contains(syncId.trim());
    }

    /** One-time duplicate cleanup (v1) flag and its report. */
    public static boolean dedupeDone(Context c) { return sp(c).getBoolean("dedupe_v1", false); }
    /**
     * The flag is only ever set to true here; no method in this class clears it.
     */
    public static void setDedupeDone(Context c) { sp(c).edit().putBoolean("dedupe_v1", true).apply(); }
    public static int dedupeRemoved(Context c) { return sp(c).getInt("dedupe_removed", 0); }
    public static boolean dedupeReportPending(Context c) { return sp(c).getBoolean("dedupe_report", false); }
    public static void setDedupeReport(Context c, int removed, boolean pending) {
        sp(c).edit().putInt("dedupe_removed", removed)
                .putBoolean("dedupe_report", pending).apply();
    }
    /**
     * Only the pending flag is cleared; dedupeRemoved keeps its last count.
     */
    public static void clearDedupeReport(Context c) {
        sp(c).edit().putBoolean("dedupe_report", false).apply();
    }

    /** Stored auth token. */
    public static String token(Context c) { return sp(c).getString("token", ""); }
    public static void setToken(Context c, String v) {
        sp(c).edit().putString("token", v == null ? "" : v.trim()).apply();
    }
}

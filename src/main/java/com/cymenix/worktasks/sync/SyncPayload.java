package com.cymenix.worktasks.sync;

import com.cymenix.worktasks.data.Task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the task payload delivered over the sync feed: a JSON array of task rows, an object carrying a
 * {@code tasks} array, or a single row object. Pure (no Android dependency) so it can be unit-tested with
 * plain org.json.
 * <p>
 * Only {@code id} is required. A missing field means "leave unchanged"; the {@code hasX} flags record which
 * fields were present. Each row may carry an {@code op} intent from a closed vocabulary, defaulting to
 * {@code upsert}.
 * <p>
 * Tolerant on purpose: a malformed payload parses to an empty result (or counts as skipped) rather than
 * throwing, since the feed runs unattended in the background.
 */
public class SyncPayload {

    /** {@code op} intents. */
    public static final int OP_UPSERT = 0;
    /**
     * The row's id is to be removed; ImportPlan.deletes collects these rows.
     */
    public static final int OP_DELETE = 1;
    /** Relative delay from now. */
    public static final int OP_SNOOZE = 2;
    /** Mark completed. */
    public static final int OP_DONE = 3;
    /** Clear completion and make pending again. */
    public static final int OP_REOPEN = 4;

    /** A task row with fields this device accepted. {@code hasX} says the field was present. */
    public static class Incoming {
        public boolean hasTitle;
        public boolean hasNotes;
        public boolean hasPriority;
        public boolean hasDueAt;
        public String id = "";          // sender-supplied stable identity
        public String title = "";
        public String notes = "";
        public long dueAt = 0;          // epoch millis; meaningful when hasDueAt
        public int priority = 0;        // 0 normal, 1 important, 2 urgent
        public int status = 0;          // 0 pending, 1 in progress, 2 completed
        public boolean hasStatus;       // this row carried a status
        // Reminder intents (valid when hasAlerts).
        public boolean hasAlerts;
        /**
         * All four alerts default to on, so a task made from a row without "alerts" gets every
         * reminder.
         */
        public boolean alert24h = true;
        public boolean alert3h = true;
        public boolean alert30m = true;
        public boolean alertAt = true;
        public int snoozeMinutes;       // relative delay; meaningful when hasSnooze
        public boolean hasSnooze;
        public String messageId = "";   // ntfy message id the row arrived in
        public int op = OP_UPSERT;      // intent; absent -> OP_UPSERT

        /** Field-by-field mapping onto a new local Task. */
        public Task toTask(long nowMillis) {
            Task t = new Task();
            t.title = title;
            t.notes = notes;
            t.details = "";
            t.place = "";
            t.deadlineAt = dueAt;
            t.priority = priority;
            t.status = status;
            t.createdAt = nowMillis;
            t.updatedAt = nowMillis;
            // The completion time is stamped only for done; every other status leaves it 0.
            t.completedAt = (status == Task.STATUS_DONE) ? nowMillis : 0;
            t.alert24h = alert24h;
            t.alert3h = alert3h;
            t.alert30m = alert30m;
            t.alertAt = alertAt;
            return t;
        }
    }

    public static class Parsed {
        public final List<Incoming> tasks = new ArrayList<>();
        /**
         * Message ids from {@code message_delete} events, followed by the task ids those messages carried.
         */
        public final List<String> deleted = new ArrayList<>();
        public int skipped;             // entries dropped as unusable
    }

    /** Normalize an op string to an intent: blank -> upsert, a known synonym -> its intent, otherwise null (skip). */
    public static Integer normalizeOp(String raw) {
        // Locale.US keeps lower-casing independent of the device language.
        String op = (raw == null) ? "" : raw.trim().toLowerCase(Locale.US);
        if (op.isEmpty()) return OP_UPSERT;
        switch (op) {
            case "upsert": case "create": case "update": case "edit": return OP_UPSERT;
            case "delete": case "remove": return OP_DELETE;
            case "snooze": case "delay": case "postpone": return OP_SNOOZE;
            case "done": case "completed": case "complete": return OP_DONE;
            case "reopen": case "pending": case "undone": return OP_REOPEN;
            default: return null; // unknown fails closed: never silently actionable
        }
    }

    /**
     * The newest line of {@code body} that parses as a task payload, or an empty result when none does.
     */
    public static Parsed parseLatest(String body) {
        Parsed result = new Parsed();
        if (body == null) return result;
        // Handles both LF and CRLF bodies.
        String[] lines = body.split("\r?\n");
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i].trim();
            if (line.isEmpty()) continue;
            Parsed p = parseStrict(line);
            // The scan stops at the newest qualifying line. A bare "[]" qualifies and yields an
            // empty result, hiding older lines.
            if (p != null) return p;
        }
        return result;
    }

    /**
     * Body poll: accept ntfy JSON rows (and raw payload lines), newest first.
     * {@code message_delete} rows fill {@link Parsed#deleted}; the task ids carried by a deleted message are
     * appended to it as well.
     */
    public static Parsed parseBody(String body) {
        Parsed out = new Parsed();
        if (body == null) return out;
        Map<String, List<String>> idsBySeq = new HashMap<>();
        String[] lines = body.split("\r?\n");
        // Lines are walked from the end, so out.tasks lists newer rows first. ImportPlan.actions
        // keeps the first row per id and so applies the newest.
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i].trim();
            if (line.isEmpty()) continue;
            JSONObject ev = jsonObject(line);
            if (ev != null) {
                String event = ev.optString("event", "");
                if ("message_delete".equals(event)) {
                    String seq = ev.optString("sequence_id", "").trim();
                    // Falls back to the message text when the delete event carries no sequence_id.
                    if (seq.isEmpty()) seq = ev.optString("message", "").trim();
                    if (isMessageId(seq) && !out.deleted.contains(seq)) out.deleted.add(seq);
                    continue;
                }
                // Other event types are dropped. A JSON line with no event field is handled like a
                // message.
                if (!event.isEmpty() && !"message".equals(event)) continue;
                String msg = ev.optString("message", "").trim();
                if (!msg.isEmpty()) {
                    Parsed p = parseStrict(msg);
                    if (p != null) {
                        // Tasks are recorded under the envelope id, which a message_delete's
                        // sequence_id is later matched against.
                        String seq = ev.optString("id", "").trim();
                        for (Incoming inc : p.tasks) {
                            inc.messageId = seq;
                            // Remember which task ids each message carried.
                            if (!seq.isEmpty()) {
                                List<String> ids = idsBySeq.get(seq);
                                if (ids == null) { ids = new ArrayList<>(); idsBySeq.put(seq, ids); }
                                ids.add(inc.id);
                            }
                        }
                        out.tasks.addAll(p.tasks);
                        out.skipped += p.skipped;
                    }
                    // An envelope with a non-empty message is consumed here even when the message
                    // is no payload. Only an empty message falls through to parsing the whole
                    // line.
                    continue;
                }
            }
            // Not an ntfy envelope with a message: try the line itself as a payload.
            Parsed p = parseStrict(line);
            if (p != null) {
                out.tasks.addAll(p.tasks);
                out.skipped += p.skipped;
            }
        }
        // Extend the deletions with the task ids of each deleted message.
        List<String> carried = new ArrayList<>();
        for (String seq : out.deleted) {
            List<String> ids = idsBySeq.get(seq);
            if (ids != null) carried.addAll(ids);
        }
        for (String id : carried) {
            if (!out.deleted.contains(id)) out.deleted.add(id);
        }
        return out;
    }

    /** Conservative message-id syntax gate: non-blank and none of the reserved words. */
    static boolean isMessageId(String s) {
        if (s == null) return false;
        s = s.trim();
        if (s.isEmpty()) return false;
        s = s.toLowerCase(Locale.US);
        // These words are refused as message ids, case-insensitively.
        return !s.equals("all") && !s.equals("messages") && !s.equals("raw")
                && !s.equals("none") && !s.equals("topic");
    }

    private static JSONObject jsonObject(String text) {
        // Only object-shaped lines are tried; anything else goes straight to the payload fallback.
        if (!text.startsWith("{")) return null;
        try {
            return new JSONObject(text);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** ntfy envelope {@code message}, when {@code raw} is an envelope object and not a task payload. */
    static String envelopeMessage(String raw) {
        try {
            JSONObject o = new JSONObject(raw);
            if (o.has("message") && !o.has("tasks")) {
                String m = o.optString("message", "");
                return m.isEmpty() ? null : m.trim();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Accept only task-bearing JSON as a payload: a valid array, or an object with {@code tasks} or
     * {@code id}. Anything else yields null.
     */
    static Parsed parseStrict(String raw) {
        // raw must not be null.
        String trimmed = raw.trim();
        if (!trimmed.startsWith("[") && !trimmed.startsWith("{")) return null;
        try {
            if (trimmed.startsWith("[")) {
                // This parse only validates the text; parse() below parses it again.
                new JSONArray(trimmed);
            } else {
                JSONObject o = new JSONObject(trimmed);
                // An object with neither key returns null, so the callers keep scanning.
                if (!o.has("tasks") && !o.has("id")) return null;
            }
        } catch (Exception e) {
            return null;
        }
        return parse(trimmed);
    }

    public static Parsed parse(String json) {
        Parsed out = new Parsed();
        if (json == null) return out;
        json = json.trim();
        if (json.isEmpty()) return out;

        JSONArray arr = null;
        try {
            if (json.startsWith("[")) {
                arr = new JSONArray(json);
            } else if (json.startsWith("{")) {
                JSONObject wrapper = new JSONObject(json);
                // optJSONArray gives null when "tasks" is missing or not an array. An object with
                // its own id then becomes a one-row payload.
                arr = wrapper.optJSONArray("tasks");
                if (arr == null && wrapper.has("id")) {
                    arr = new JSONArray();
                    arr.put(wrapper);
                }
            }
        } catch (Exception e) {
            return out;
        }
        // A string starting with neither bracket reaches this point with arr still null.
        if (arr == null) return out;

        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Non-object elements count as skipped.
            if (o == null) { out.skipped++; continue; }
            Incoming inc = new Incoming();
            inc.id = o.optString("id", "").trim();
            if (inc.id.isEmpty()) { out.skipped++; continue; }
            if (o.has("title")) { inc.title = o.optString("title", "").trim(); inc.hasTitle = true; }
            if (o.has("notes")) { inc.notes = o.optString("notes", "").trim(); inc.hasNotes = true; }
            inc.dueAt = readDue(o.opt("dueAt"));
            // A dueAt that is 0, negative or unparseable counts as absent.
            inc.hasDueAt = inc.dueAt > 0;
            if (o.has("priority")) { inc.priority = priority(o.optString("priority", "")); inc.hasPriority = true; }
            if (o.has("status")) { inc.status = status(o.optString("status", "")); inc.hasStatus = true; }
            applyAlerts(o.opt("alerts"), inc);

            // Op intent: field absent -> upsert; present but unknown -> skip the whole row.
            Integer opResult = normalizeOp(o.optString("op", ""));
            if (opResult == null) { out.skipped++; continue; }
            inc.op = opResult;
            // DONE and REOPEN set the status. This also lets such a row pass the no-op check below
            // with no other fields.
            if (inc.op == OP_DONE) { inc.status = Task.STATUS_DONE; inc.hasStatus = true; }
            else if (inc.op == OP_REOPEN) { inc.status = Task.STATUS_PENDING; inc.hasStatus = true; }

            // snoozeMinutes: a positive integer sets a relative delay.
            int snz = o.optInt("snoozeMinutes", 0);
            if (snz > 0) { inc.snoozeMinutes = snz; inc.hasSnooze = true; }

            // A snooze needs either a delay or a due time.
            if (inc.op == OP_SNOOZE && !inc.hasSnooze && !inc.hasDueAt) { out.skipped++; continue; }
            // An upsert carrying no fields would be a no-op; drop it.
            if (!inc.hasTitle && !inc.hasNotes && !inc.hasDueAt && !inc.hasPriority && !inc.hasStatus
                    && !inc.hasAlerts && !inc.hasSnooze && inc.op == OP_UPSERT) {
                out.skipped++;
                continue;
            }
            out.tasks.add(inc);
        }
        return out;
    }

    /** "alerts": an array of slugs, or a single slug or one of the words {@code all}/{@code none} and synonyms. */
    static void applyAlerts(Object alertsRaw, Incoming inc) {
        if (alertsRaw == null || alertsRaw == JSONObject.NULL) return;
        boolean a24 = false, a3 = false, a30 = false, aAt = false;
        boolean any = false;
        if (alertsRaw instanceof JSONArray) {
            JSONArray a = (JSONArray) alertsRaw;
            for (int i = 0; i < a.length(); i++) {
                int slot = alertSlot(a.optString(i, ""));
                if (slot >= 0) {
                    any = true;
                    if (slot == 0) a24 = true; else if (slot == 1) a3 = true;
                    else if (slot == 2) a30 = true; else aAt = true;
                }
            }
            // A non-empty array of unknown slugs changes nothing. An empty array falls through and
            // switches every alert off.
            if (!any && a.length() > 0) return; // nothing understood: leave the alerts unchanged
        } else {
            // Non-string scalars are read through their text form, so the number 3 selects the 3h
            // slot.
            String single = String.valueOf(alertsRaw).trim().toLowerCase(Locale.US);
            if (single.isEmpty()) return;
            if (single.equals("all") || single.equals("default") || single.equals("every")) {
                a24 = a3 = a30 = aAt = true;
            } else if (single.equals("none") || single.equals("no") || single.equals("off")
                    || single.equals("silent")) {
                any = true; // explicit: everything off
            } else {
                int slot = alertSlot(single);
                if (slot < 0) return;
                any = true;
                if (slot == 0) a24 = true; else if (slot == 1) a3 = true;
                else if (slot == 2) a30 = true; else aAt = true;
            }
        }
        // A recognised value replaces all four flags, so any slot not named is turned off.
        inc.alert24h = a24;
        inc.alert3h = a3;
        inc.alert30m = a30;
        inc.alertAt = aAt;
        inc.hasAlerts = true;
    }

    /** 0 = 24h, 1 = 3h, 2 = 30m, 3 = at-due; -1 = unknown. */
    static int alertSlot(String raw) {
        if (raw == null) return -1;
        // Case, underscores, hyphens and spaces are ignored, so "On-Time" and "half_hour" both
        // match.
        String s = raw.trim().toLowerCase(Locale.US).replace("_", "").replace("-", "").replace(" ", "");
        switch (s) {
            case "24h": case "24": case "day": case "oneday": case "1d": return 0;
            case "3h": case "3": return 1;
            case "30m": case "30": case "halfhour": return 2;
            case "due": case "deadline": case "0": case "at": case "ontime": return 3;
            default: return -1;
        }
    }

    /**
     * Due time in epoch millis: a number, a string of 10+ digits, or a local date/time in one of
     * {@link #DATE_PATTERNS} (a trailing {@code Z} means UTC). 0 when absent or unparseable.
     */
    static long readDue(Object raw) {
        if (raw == null || raw == JSONObject.NULL) return 0;
        // A number is taken as millis unchanged, and any fractional part is truncated.
        if (raw instanceof Number) return ((Number) raw).longValue();
        String s = String.valueOf(raw).trim();
        if (s.isEmpty()) return 0;
        // Ten or more digits are read as millis, so a 10-digit seconds value is not scaled.
        // Shorter digit strings fail the date patterns and give 0.
        if (s.matches("\\d{10,}")) { // numeric epoch millis
            try { return Long.parseLong(s); } catch (Exception ignored) { return 0; }
        }
        boolean utc = s.endsWith("Z");
        // Only a literal trailing Z is understood; without it the device's default zone applies.
        if (utc) s = s.substring(0, s.length() - 1);
        for (String pattern : DATE_PATTERNS) {
            try {
                // A fresh formatter is made per attempt because SimpleDateFormat is not
                // thread-safe.
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
                // Non-lenient parsing rejects out-of-range fields such as month 13 rather than
                // rolling them over.
                sdf.setLenient(false);
                if (utc) sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date d = sdf.parse(s);
                if (d != null) return d.getTime();
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    /**
     * Longest pattern first. parse(String) stops where the pattern ends, so the date-only pattern
     * tried earlier would accept a date-time and drop its time.
     */
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"
    };

    static int priority(String raw) {
        String v = (raw == null) ? "" : raw.trim().toLowerCase(Locale.US);
        // Unknown or blank values map to 0, normal.
        if (v.equals("urgent") || v.equals("high") || v.equals("2")) return Task.PRIORITY_URGENT;
        if (v.equals("important") || v.equals("medium") || v.equals("1")) return Task.PRIORITY_IMPORTANT;
        return Task.PRIORITY_NORMAL;
    }

    static int status(String raw) {
        String v = (raw == null) ? "" : raw.trim().toLowerCase(Locale.US);
        // Unknown or blank values map to 0, pending.
        if (v.equals("completed") || v.equals("done") || v.equals("2")) return Task.STATUS_DONE;
        if (v.equals("in_progress") || v.equals("progress") || v.equals("doing") || v.equals("1"))
            return Task.STATUS_PROGRESS;
        return Task.STATUS_PENDING;
    }
}

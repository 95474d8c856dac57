package com.cymenix.worktasks.sync;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Pure decision logic for turning a {@link SyncPayload.Parsed} payload into database actions, kept free of
 * Android types so every "which row do we touch?" decision is unit-testable.
 */
public final class ImportPlan {

    /** No existing local row matched: create a new one. */
    public static final int CREATE = 0;
    /** Update the already-linked local row. */
    public static final int UPDATE = 1;
    /** Adopt the matching existing local row and update it. */
    public static final int ADOPT = 2;
    /** Nothing to apply this time. */
    public static final int SKIP = 3;

    private ImportPlan() {
    }

    /**
     * Which inbound rows to apply: every non-delete row with an id, once per id (a payload may repeat an id),
     * except those {@code isDeleted} reports. {@code isDeleted} is {@code null}-safe.
     */
    public static List<SyncPayload.Incoming> actions(SyncPayload.Parsed parsed, Predicate<String> isDeleted) {
        // An empty list, never null, comes back for a null payload or when every row is filtered
        // out.
        List<SyncPayload.Incoming> out = new ArrayList<>();
        if (parsed == null) return out;
        Set<String> seen = new LinkedHashSet<>(); // one entry per incoming id, even if the payload repeats it
        for (SyncPayload.Incoming in : parsed.tasks) {
            if (in == null || in.id == null || in.id.isEmpty()) continue;
            if (in.op == SyncPayload.OP_DELETE) continue; // deletions handled by deletes()
            // The first occurrence of an id wins. parseBody appends rows newest line first, so for
            // a repeated id the newest row is the one applied.
            if (!seen.add(in.id)) continue; // a payload may repeat an id; apply it once
            // Dedup runs before this check, so later repeats of a deleted id are dropped without
            // being tested again.
            if (isDeleted != null && isDeleted.test(in.id)) continue;
            out.add(in);
        }
        return out;
    }

    /**
     * Deleted ids from {@link SyncPayload.Parsed#deleted} that {@code wasImported} confirms, in payload order
     * and without repeats. {@code wasImported} is {@code null}-safe: without it nothing is returned.
     */
    public static List<String> deletions(SyncPayload.Parsed parsed, Predicate<String> wasImported) {
        // Kept-order dedup: a payload may repeat an id.
        Set<String> out = new LinkedHashSet<>();
        if (parsed == null) return new ArrayList<>(out);
        for (String id : parsed.deleted) {
            if (id == null || id.isEmpty()) continue;
            // Nothing is added without the predicate, so a null wasImported yields an empty list.
            if (wasImported != null && wasImported.test(id)) out.add(id);
        }
        return new ArrayList<>(out);
    }

    /** Ids of the DELETE rows in payload order, without repeats and without any import check. */
    public static List<String> deletes(SyncPayload.Parsed parsed) {
        Set<String> out = new LinkedHashSet<>();
        if (parsed == null) return new ArrayList<>(out);
        for (SyncPayload.Incoming in : parsed.tasks) {
            if (in == null || in.id == null || in.id.isEmpty()) continue;
            if (in.op == SyncPayload.OP_DELETE) out.add(in.id);
        }
        return new ArrayList<>(out);
    }

    /**
     * Whether a first-sight row may be created. Needs a non-empty title and either a due time or a snooze.
     */
    public static boolean canCreate(SyncPayload.Incoming in) {
        if (in == null) return false;
        // This rejects only a title that was sent and trimmed to empty. An absent title fails the
        // hasTitle test below.
        if (in.hasTitle && in.title.isEmpty()) return false; // an explicitly empty title is never valid
        // A dueAt of 0 or below counts as no due time.
        boolean timed = in.dueAt > 0 || in.hasSnooze;
        return in.hasTitle && timed;
    }

    /**
     * Pure decision for one incoming task. A linked row is updated; otherwise a matching local row is
     * adopted. A row the ledger already records is never created again; anything else is created only when
     * {@code canCreate} allows it.
     */
    public static int decide(boolean hasLink, boolean ledgerSaysImported, boolean foundMatch, boolean canCreate) {
        // A linked row is updated whatever the other flags say.
        if (hasLink) return UPDATE;
        if (ledgerSaysImported) {
            // A ledger-recorded row is never CREATEd; without a local match it is skipped.
            return foundMatch ? ADOPT : SKIP;
        }
        if (foundMatch) return ADOPT;
        return canCreate ? CREATE : SKIP;
    }
}

/*
 * Compares an incoming synced task with a stored task one field group at a time and copies over
 * only the groups that differ. Callers run withSnooze first so that a snooze becomes a due time,
 * then plan, then apply with the plan's change, and then act on the plan's effect flags. Plan
 * holds the per-field Change flags and the Effect flags, which are derived from those changes and
 * the status transition.
 */
package com.cymenix.worktasks.sync;

import com.cymenix.worktasks.data.Task;

/** Decides which incoming fields differ from local, then applies them. */
public final class TaskMerge {
    /**
     * One flag per field group, set by plan only when the incoming value is present, passes its
     * checks and differs from the local value; any() is true if at least one is set.
     */
    public static final class Change {
        public boolean title;
        public boolean notes;
        public boolean dueAt;
        public boolean priority;
        public boolean alerts;
        public boolean status;

        public boolean any() {
            return title || notes || dueAt || priority || alerts || status;
        }
    }

    public static final class Plan {
        public final Change change = new Change();
        public final Effect effect = new Effect();
    }

    public static final class Effect {
        public boolean rescheduleAlarms;
        public boolean cancelAlarms;
        public boolean logDone;
        public boolean logReopened;
    }

    private TaskMerge() {
    }

    /** A snooze moves the deadline: due = now + minutes. */
    public static void withSnooze(SyncPayload.Incoming in, long now) {
        // Zero or negative minutes leave the payload untouched. For example, 15 minutes at now =
        // 1,000,000 gives dueAt = 1,000,000 + 900,000 = 1,900,000.
        if (in != null && in.hasSnooze && in.snoozeMinutes > 0) {
            in.dueAt = now + in.snoozeMinutes * 60_000L;
            in.hasDueAt = true;
        }
    }

    public static Plan plan(Task local, SyncPayload.Incoming in) {
        Plan p = new Plan();
        // A null argument yields a plan whose change.any() is false, so the caller merges nothing.
        if (local == null || in == null) {
            return p;
        }
        // A null or empty incoming title never clears the local title, and the same holds for
        // notes below.
        if (in.hasTitle && in.title != null && !in.title.isEmpty() && !in.title.equals(local.title)) {
            p.change.title = true;
        }
        if (in.hasNotes && in.notes != null && !in.notes.isEmpty() && !in.notes.equals(local.notes)) {
            p.change.notes = true;
        }
        // A dueAt of zero or less is ignored, so an incoming payload cannot clear a deadline.
        if (in.hasDueAt && in.dueAt > 0 && in.dueAt != local.deadlineAt) {
            p.change.dueAt = true;
        }
        if (in.hasPriority && in.priority != local.priority) {
            p.change.priority = true;
        }
        // The four alert values form one group: if any of them differs, apply copies all four.
        if (in.hasAlerts && (in.alert24h != local.alert24h || in.alert3h != local.alert3h
                || in.alert30m != local.alert30m || in.alertAt != local.alertAt)) {
            p.change.alerts = true;
        }
        if (in.hasStatus && in.status != local.status) {
            p.change.status = true;
        }
        boolean done = p.change.status && in.status == Task.STATUS_DONE;
        // Reopened only when leaving done for any other status.
        boolean reopened = p.change.status && local.status == Task.STATUS_DONE && in.status != Task.STATUS_DONE;
        p.effect.logDone = done;
        p.effect.logReopened = reopened;
        // Moving to done cancels alarms and suppresses rescheduling even if the deadline or alerts
        // also changed. Reopening counts as a status change, so it reschedules.
        p.effect.cancelAlarms = done;
        p.effect.rescheduleAlarms = !done && (p.change.dueAt || p.change.alerts || p.change.status);
        return p;
    }

    /**
     * Copies each flagged field without re-checking it, so the change should come from plan for
     * the same task and payload.
     */
    public static void apply(Task task, SyncPayload.Incoming in, Change change) {
        if (task == null || in == null || change == null) {
            return;
        }
        if (change.title) {
            task.title = in.title;
        }
        if (change.notes) {
            task.notes = in.notes;
        }
        if (change.dueAt) {
            task.deadlineAt = in.dueAt;
        }
        if (change.priority) {
            task.priority = in.priority;
        }
        if (change.alerts) {
            task.alert24h = in.alert24h;
            task.alert3h = in.alert3h;
            task.alert30m = in.alert30m;
            task.alertAt = in.alertAt;
        }
        if (change.status) {
            task.status = in.status;
            // Entering done stamps the current clock; any other status resets completedAt to 0.
            task.completedAt = in.status == Task.STATUS_DONE ? System.currentTimeMillis() : 0L;
        }
    }
}

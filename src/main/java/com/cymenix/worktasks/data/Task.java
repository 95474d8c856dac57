/*
 * Room entity for the tasks table: one row per task holding its text, times, priority, status and
 * per-slot reminder toggles.
 */
package com.cymenix.worktasks.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "tasks")
public class Task {
    /**
     * Stored as plain ints, and TaskDao queries compare status against the literal 2 for done.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_PROGRESS = 1;
    public static final int STATUS_DONE = 2;

    public static final int PRIORITY_NORMAL = 0;
    public static final int PRIORITY_IMPORTANT = 1;
    public static final int PRIORITY_URGENT = 2;

    @PrimaryKey(autoGenerate = true)
    public long id;

    @NonNull
    public String title = "";

    @NonNull
    public String details = "";

    @NonNull
    public String notes = "";

    /**
     * Epoch milliseconds; 0 means no deadline, which isOverdue treats as never overdue.
     */
    public long deadlineAt;
    @NonNull
    public String place = "";
    public long createdAt;
    public long updatedAt;
    public int priority = PRIORITY_NORMAL;
    public int status = STATUS_PENDING;
    public long completedAt;
    public long snoozeUntil;

    // Per-task alert-slot toggles; all on by default.
    public boolean alert24h = true;
    public boolean alert3h = true;
    public boolean alert30m = true;
    public boolean alertAt = true;

    public boolean isDone() {
        return status == STATUS_DONE;
    }

    /**
     * Example: a pending task with deadline 1000 and now 2000 gives true; done tasks are never
     * overdue.
     */
    public boolean isOverdue(long now) {
        return !isDone() && deadlineAt > 0 && deadlineAt < now;
    }
}

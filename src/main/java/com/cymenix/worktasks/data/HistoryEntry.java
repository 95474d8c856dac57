package com.cymenix.worktasks.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** One line of the action log. */
@Entity(tableName = "history")
public class HistoryEntry {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long taskId;
    public String taskTitle;
    /** created, updated, done, reopened, snoozed, alert or deleted. */
    public String type;
    public String text;
    public long at;
}

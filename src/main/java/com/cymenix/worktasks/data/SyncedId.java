package com.cymenix.worktasks.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** Ledger row: a sync id that was imported, and the local task it belongs to. */
@Entity(tableName = "synced_ids")
public class SyncedId {
    @PrimaryKey
    @NonNull
    public String id = "";
    public long importedAt;
    public long taskId;
}

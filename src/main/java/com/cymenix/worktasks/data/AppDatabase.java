/*
 * Room database with the task, history and sync-ledger tables at schema version 1; it hands out
 * the task and history DAOs.
 */
package com.cymenix.worktasks.data;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {Task.class, HistoryEntry.class, SyncedId.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract TaskDao tasks();

    public abstract HistoryDao history();
}

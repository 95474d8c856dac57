/*
 * Room queries for the action log: one insert, and two reads that list entries newest first.
 */
package com.cymenix.worktasks.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface HistoryDao {
    @Insert
    long insert(HistoryEntry e);

    /**
     * Entries with the same timestamp are ordered by id, so the later insert comes first; only the
     * 200 newest rows come back.
     */
    @Query("SELECT * FROM history ORDER BY at DESC, id DESC LIMIT 200")
    List<HistoryEntry> recent();

    @Query("SELECT * FROM history WHERE taskId = :taskId ORDER BY at DESC, id DESC")
    List<HistoryEntry> forTask(long taskId);
}

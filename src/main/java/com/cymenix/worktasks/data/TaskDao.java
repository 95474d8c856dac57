/*
 * Declares Room reads, counts and writes over the tasks table. The literal 2 in the queries is
 * Task.STATUS_DONE, so changing that constant means changing these queries too.
 */
package com.cymenix.worktasks.data;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface TaskDao {

    @Query("SELECT * FROM tasks WHERE status != 2 ORDER BY deadlineAt ASC")
    List<Task> open();

    /**
     * Ascending status puts pending first, then in progress, then done, and each group is sorted
     * by deadline.
     */
    @Query("SELECT * FROM tasks ORDER BY status ASC, deadlineAt ASC")
    List<Task> all();

    @Query("SELECT * FROM tasks ORDER BY id ASC")
    List<Task> allById();

    @Query("SELECT * FROM tasks WHERE id = :id")
    Task byId(long id);

    // A non-done task with the same title (case-insensitive) and deadline.
    @Query("SELECT * FROM tasks WHERE status != 2 AND lower(title) = lower(:title) AND deadlineAt = :deadlineAt LIMIT 1")
    Task same(String title, long deadlineAt);

    @Query("SELECT COUNT(*) FROM tasks")
    int countAll();

    @Query("SELECT COUNT(*) FROM tasks WHERE status = 2")
    int countDone();

    /**
     * Returns the new row id assigned by autoGenerate.
     */
    @Insert
    long insert(Task t);

    @Update
    void update(Task t);

    @Delete
    void delete(Task t);
}

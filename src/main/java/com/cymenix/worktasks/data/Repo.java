package com.cymenix.worktasks.data;

import android.content.Context;

import androidx.room.Room;

import java.util.List;

/** The app's one entry to its database. */
public class Repo {
    private static Repo instance;

    private final Context app;
    private final AppDatabase db;
    private final SyncedIdDao synced;

    private Repo(Context app) {
        this.app = app;
        // Every screen reads on the main thread.
        db = Room.databaseBuilder(app, AppDatabase.class, "nwt.db").allowMainThreadQueries().build();
        synced = new SyncedIdDao_Impl(db);
    }

    /** One per process (a new Application, as each Robolectric test has, gets its own). */
    public static synchronized Repo get(Context c) {
        Context app = c.getApplicationContext();
        if (instance == null || instance.app != app) instance = new Repo(app);
        return instance;
    }

    public TaskDao tasks() { return db.tasks(); }

    public HistoryDao history() { return db.history(); }

    public Task task(long id) { return db.tasks().byId(id); }

    public List<Task> allTasks() { return db.tasks().all(); }

    public List<Task> tasksById() { return db.tasks().allById(); }

    public Task sameTask(String title, long dueAt) { return db.tasks().same(title, dueAt); }

    /** Inserts the task, stores its new id in it and returns that id. */
    public long insertTask(Task t) {
        t.id = db.tasks().insert(t);
        return t.id;
    }

    public void updateTask(Task t) { db.tasks().update(t); }

    public void log(long taskId, String title, String type, String text) {
        HistoryEntry e = new HistoryEntry();
        e.taskId = taskId;
        e.taskTitle = title;
        e.type = type;
        e.text = text;
        e.at = System.currentTimeMillis();
        db.history().insert(e);
    }

    /** Deletes those of the ids that are still open; returns how many went. */
    public int removeDuplicateOpenTasks(List<Long> ids) {
        int removed = 0;
        for (Long id : ids) {
            Task t = id == null ? null : task(id);
            if (t == null || t.isDone()) continue;
            db.tasks().delete(t);
            removed++;
        }
        return removed;
    }

    public boolean wasImported(String syncId) { return synced.count(syncId) > 0; }

    public long taskIdForSyncId(String syncId) { return synced.taskId(syncId); }

    public void markImported(String syncId, long taskId) {
        SyncedId row = new SyncedId();
        row.id = syncId;
        row.importedAt = System.currentTimeMillis();
        row.taskId = taskId;
        synced.insert(row);
    }

    /** Afterwards taskIdForSyncId(syncId) gives taskId, whether or not a row existed. */
    public void linkSyncId(String syncId, long taskId) {
        if (wasImported(syncId)) synced.link(syncId, taskId);
        else markImported(syncId, taskId);
    }
}

package com.cymenix.worktasks.data;

/** The sync ledger; its one implementation is SyncedIdDao_Impl. */
public interface SyncedIdDao {
    void insert(SyncedId row);

    void link(String id, long taskId);

    void clear();

    int count(String id);

    long taskId(String id);
}

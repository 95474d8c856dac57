package com.cymenix.worktasks.notify;

import android.content.Context;

import com.cymenix.worktasks.R;
import com.cymenix.worktasks.data.Repo;
import com.cymenix.worktasks.data.Task;
import com.cymenix.worktasks.util.TimeUtil;

/** Applies a snooze to a task. */
public class Snoozer {

    /** Snooze the task for the given minutes. Returns the new snooze-until time. */
    public static long apply(Context c, long taskId, int minutes) {
        Repo repo = Repo.get(c);
        Task t = repo.task(taskId);
        if (t == null) {
            // A missing task returns 0 and changes nothing.
            return 0;
        }
        // Counted from now, not from the deadline: 15 minutes gives now + 900_000 ms. The 60_000L
        // literal keeps the product in long.
        long until = System.currentTimeMillis() + minutes * 60_000L;
        t.snoozeUntil = until;
        repo.updateTask(t);
        AlarmScheduler.cancelAll(c, t.id);
        AlarmScheduler.schedule(c, t);
        repo.log(t.id, t.title, "snoozed",
                c.getString(R.string.snoozed_until, TimeUtil.deadlineLabel(until, c)));
        // Runs after re-scheduling and removes any shown alert for the task, including the one
        // just snoozed. The slot-9 alarm brings it back.
        NotificationHelper.cancelAll(c, t.id);
        return until;
    }
}

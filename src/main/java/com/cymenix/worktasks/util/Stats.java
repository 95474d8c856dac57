/*
 * Derives dashboard counts from a task list: done tasks are split from open ones, open ones are
 * bucketed, and the open task with the nearest future deadline is picked, all against one snapshot
 * of now.
 */
package com.cymenix.worktasks.util;

import com.cymenix.worktasks.data.Task;

import java.util.ArrayList;
import java.util.List;

public class Stats {
    public int total, open, done, overdue, dueToday, inProgress, upcoming, percent;
    public Task nearest;

    public static Stats of(List<Task> all) {
        Stats s = new Stats();
        long now = System.currentTimeMillis();
        s.total = all.size();
        List<Task> open = new ArrayList<>();
        for (Task t : all) {
            if (t.isDone()) s.done++; else open.add(t);
        }
        s.open = open.size();
        for (Task t : open) {
            // Buckets are exclusive with overdue checked first, so the three sum to open; dueToday
            // is counted apart and can overlap overdue.
            if (t.deadlineAt > 0 && t.deadlineAt < now) s.overdue++;
            else if (t.status == Task.STATUS_PROGRESS) s.inProgress++;
            else s.upcoming++; // includes tasks with no deadline
            if (t.deadlineAt > 0 && TimeUtil.sameDay(t.deadlineAt, now)) s.dueToday++;
        }
        // E.g. 2 done of 3 gives 66.67, rounded to 67.
        s.percent = s.total == 0 ? 0 : Math.round(100f * s.done / s.total);
        for (Task t : open) {
            if (t.deadlineAt >= now && (s.nearest == null || t.deadlineAt < s.nearest.deadlineAt)) {
                s.nearest = t;
            }
        }
        return s;
    }

    /** Sum of the open-task buckets; equals open for the list the counts
     *  were computed from. */
    public int checkSum() {
        return upcoming + inProgress + overdue;
    }
}

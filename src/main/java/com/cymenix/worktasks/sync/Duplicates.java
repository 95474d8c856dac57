package com.cymenix.worktasks.sync;

import com.cymenix.worktasks.data.Task;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Find redundant duplicate tasks so the app can offer a one-tap cleanup. */
public final class Duplicates {

    private Duplicates() {
    }

    /**
     * The fuzzy identity between two tasks: same title + same due date. An exact match (also same place +
     * priority) is covered too, since it implies a title+due match.
     */
    public static String key(Task t) {
        if (t == null) return "";
        return t.title + "\u0000" + t.deadlineAt;
    }

    /**
     * IDs of redundant duplicates to remove, keeping one representative per {@link #key(Task)}: the first task
     * of each group in list order survives and every later one is returned. Completed and title-less tasks
     * are never flagged.
     */
    public static List<Long> redundantIds(List<Task> tasks) {
        List<Long> result = new ArrayList<>();
        if (tasks == null) return result;

        Set<String> seen = new LinkedHashSet<>();
        for (Task t : tasks) {
            if (t == null) continue;
            if (t.title == null || t.title.isEmpty()) continue; // title-less rows are junk, never flag
            if (t.status == Task.STATUS_DONE) continue; // never clean up completed tasks
            if (seen.add(key(t))) continue; // the survivor of its group
            result.add(t.id);
        }
        return result;
    }
}

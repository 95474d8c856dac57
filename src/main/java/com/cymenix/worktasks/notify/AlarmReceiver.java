package com.cymenix.worktasks.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cymenix.worktasks.data.Repo;
import com.cymenix.worktasks.data.Task;

/** Handles an alert alarm: post the notification, or mark done if the
 *  notification's "Done" action was tapped. */
public class AlarmReceiver extends BroadcastReceiver {
    public static final String ACTION_ALERT = "com.cymenix.worktasks.ALERT";
    public static final String ACTION_DONE = "com.cymenix.worktasks.DONE";
    public static final String EXTRA_TASK_ID = "task_id";
    public static final String EXTRA_SLOT = "slot";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        // 0 marks a missing extra, and such an intent is ignored.
        long taskId = intent.getLongExtra(EXTRA_TASK_ID, 0);
        // Defaults to the at-deadline slot.
        int slot = intent.getIntExtra(EXTRA_SLOT, 3);
        if (taskId == 0) return;

        Repo repo = Repo.get(context);
        Task t = repo.task(taskId);

        // This check runs before the action check. A Done tap on a deleted or finished task
        // therefore only clears leftovers.
        if (t == null || t.isDone()) {
            // Task deleted or finished - clean up anything that's left.
            NotificationHelper.cancelAll(context, taskId);
            AlarmScheduler.cancelAll(context, taskId);
            return;
        }

        // The Done action comes to this same receiver. Its intent differs from the alert alarms
        // only in its action.
        if (ACTION_DONE.equals(intent.getAction())) {
            t.status = Task.STATUS_DONE;
            t.completedAt = System.currentTimeMillis();
            repo.updateTask(t);
            repo.log(t.id, t.title, "done", "");
            NotificationHelper.cancelAll(context, t.id);
            AlarmScheduler.cancelAll(context, t.id);
            return;
        }

        // Otherwise it's an alert alarm - show the notification and record it.
        NotificationHelper.show(context, t, slot);
        repo.log(t.id, t.title, "alert", "");
    }
}

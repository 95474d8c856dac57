/*
 * Shows a bottom-anchored action sheet for a single task and routes each choice to a static
 * helper. Every action dismisses the sheet before acting. The helpers that change data re-read the
 * task from Repo by id and return silently if it no longer exists, so they work on stored state
 * rather than the passed object. After a change, they keep alarms and notifications in line with
 * the task's status, write a log entry, and call the optional OnChanged callback so the caller can
 * refresh.
 */
package com.cymenix.worktasks.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.cymenix.worktasks.R;
import com.cymenix.worktasks.data.Repo;
import com.cymenix.worktasks.data.Task;
import com.cymenix.worktasks.notify.AlarmScheduler;
import com.cymenix.worktasks.notify.NotificationHelper;
import com.cymenix.worktasks.notify.Snoozer;

/**
 * Long-press actions: edit / done / snooze / duplicate / delete.
 *
 * Shown in a plain {@code android.app.Dialog}, full-width and anchored to the bottom.
 */
public final class TaskActions {

    /**
     * Called after done/reopen, snooze, duplicate or delete; edit does not call it. Every caller
     * checks for null, so it may be omitted.
     */
    public interface OnChanged {
        void onChanged();
    }

    private TaskActions() {}

    /** Long-press haptic feedback on the given row. */
    public static void haptic(View v) {
        if (v != null) v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    public static void show(Activity a, Task t, OnChanged cb) {
        // Skips showing a dialog on a finishing activity or for a missing task.
        if (a == null || a.isFinishing() || t == null) return;

        View root = LayoutInflater.from(a).inflate(R.layout.sheet_task_actions, null, false);

        Dialog dlg = new Dialog(a);
        // Android requires requestWindowFeature to be called before setContentView.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(root);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Full-width, anchored to the bottom, dimming what is behind.
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
            w.setGravity(Gravity.BOTTOM);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.dimAmount = 0.55f;
            w.setAttributes(lp);
        }

        ((TextView) root.findViewById(R.id.sheetTitle)).setText(t.title);

        TextView doneItem = root.findViewById(R.id.actDone);
        // The label comes from the passed object. toggleDone decides from the freshly read row, so
        // if the two differ, the label can disagree with the action taken.
        doneItem.setText(t.isDone() ? R.string.action_reopen : R.string.action_done);

        root.findViewById(R.id.actEdit).setOnClickListener(v -> { dlg.dismiss(); edit(a, t); });
        doneItem.setOnClickListener(v -> { dlg.dismiss(); toggleDone(a, t, cb); });
        root.findViewById(R.id.actSnooze).setOnClickListener(v -> { dlg.dismiss(); snooze(a, t, cb); });
        root.findViewById(R.id.actDuplicate).setOnClickListener(v -> { dlg.dismiss(); duplicate(a, t, cb); });
        root.findViewById(R.id.actDelete).setOnClickListener(v -> { dlg.dismiss(); confirmDelete(a, t, cb); });
        root.findViewById(R.id.sheetCancel).setOnClickListener(v -> dlg.dismiss());

        dlg.show();
    }

    private static void edit(Activity a, Task t) {
        Intent i = new Intent(a, AddEditActivity.class);
        i.putExtra(AddEditActivity.EXTRA_TASK_ID, t.id);
        a.startActivity(i);
    }

    /**
     * Marking a task done cancels its alarms and shown notifications. Reopening clears completedAt
     * to 0 and schedules alarms again from the stored task.
     */
    private static void toggleDone(Activity a, Task t, OnChanged cb) {
        Repo repo = Repo.get(a);
        Task cur = repo.task(t.id);
        if (cur == null) return;
        // Any status other than done becomes done; done becomes pending.
        boolean nowDone = cur.status != Task.STATUS_DONE;
        cur.status = nowDone ? Task.STATUS_DONE : Task.STATUS_PENDING;
        cur.completedAt = nowDone ? System.currentTimeMillis() : 0;
        cur.updatedAt = System.currentTimeMillis();
        repo.updateTask(cur);
        repo.log(cur.id, cur.title, nowDone ? "done" : "reopened", "");
        if (nowDone) {
            AlarmScheduler.cancelAll(a, cur.id);
            NotificationHelper.cancelAll(a, cur.id);
        } else {
            AlarmScheduler.schedule(a, cur);
        }
        if (cb != null) cb.onChanged();
    }

    private static void snooze(Activity a, Task t, OnChanged cb) {
        // The option order must match mins in the click handler: indices 0 to 4 map to 5, 10, 15,
        // 30 and 60 minutes. Adding a preset means changing both.
        String[] options = {
            "5 " + a.getString(R.string.minutes_short),
            "10 " + a.getString(R.string.minutes_short),
            "15 " + a.getString(R.string.minutes_short),
            "30 " + a.getString(R.string.minutes_short),
            a.getString(R.string.hour_short),
            a.getString(R.string.snooze_custom)
        };
        new AlertDialog.Builder(a)
            .setTitle(R.string.snooze_title)
            .setItems(options, (dlg, which) -> {
                int[] mins = {5, 10, 15, 30, 60};
                // The custom entry is index 5, which equals mins.length, so it opens SnoozeDialog
                // instead.
                if (which < mins.length) {
                    applySnooze(a, t, mins[which], cb);
                } else {
                    SnoozeDialog.show(a, t.title, m -> applySnooze(a, t, m, cb));
                }
            })
            .show();
    }

    //new alert time for snooze
    private static void applySnooze(Activity a, Task t, int minutes, OnChanged cb) {
        // A zero or negative duration is dropped without calling Snoozer or the callback.
        if (minutes <= 0) return;
        Snoozer.apply(a, t.id, minutes);
        if (cb != null) cb.onChanged();
    }
    /**
     * Copies content and alert settings from the stored task; completedAt is not copied. The copy
     * is forced to pending and given fresh timestamps.
     */
    private static void duplicate(Activity a, Task t, OnChanged cb) {
        Repo repo = Repo.get(a);
        Task cur = repo.task(t.id);
        if (cur == null) return;
        Task copy = new Task();
        copy.title = cur.title + " " + a.getString(R.string.duplicate_suffix);
        copy.details = cur.details;
        copy.notes = cur.notes;
        copy.place = cur.place;
        copy.deadlineAt = cur.deadlineAt;
        copy.priority = cur.priority;
        copy.status = Task.STATUS_PENDING;
        copy.alert24h = cur.alert24h;
        copy.alert3h = cur.alert3h;
        copy.alert30m = cur.alert30m;
        copy.alertAt = cur.alertAt;
        copy.createdAt = System.currentTimeMillis();
        copy.updatedAt = copy.createdAt;
        // The id must be set from insertTask before logging and scheduling, because both use
        // copy.id.
        copy.id = repo.insertTask(copy);
        repo.log(copy.id, copy.title, "created", "");
        AlarmScheduler.schedule(a, copy);
        Toast.makeText(a, R.string.duplicate_done, Toast.LENGTH_SHORT).show();
        if (cb != null) cb.onChanged();
    }

    /**
     * Runs only after the positive button. Alarms, notifications and the log entry are handled
     * before the row is deleted, while cur still carries its id and title.
     */
    private static void confirmDelete(Activity a, Task t, OnChanged cb) {
        new AlertDialog.Builder(a)
            .setMessage(R.string.confirm_delete)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm_delete_yes, (dlg, which) -> {
                Repo repo = Repo.get(a);
                Task cur = repo.task(t.id);
                // The task may have been removed while the confirmation dialog was open.
                if (cur == null) return;
                AlarmScheduler.cancelAll(a, cur.id);
                NotificationHelper.cancelAll(a, cur.id);
                repo.log(cur.id, cur.title, "deleted", "");
                repo.tasks().delete(cur);
                if (cb != null) cb.onChanged();
            })
            .show();
    }
}

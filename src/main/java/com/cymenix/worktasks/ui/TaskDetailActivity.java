/*
 * Shows one task, looked up by the long id in the intent extra, and lets the user toggle its four
 * alert switches, snooze it by a preset or custom number of minutes, mark it done or reopen it,
 * and open the editor. onCreate wires the buttons once and builds the snooze chips, while
 * bindSwitches and bind copy the task's fields into the views. onResume reloads the task from Repo
 * and rebinds, so edits made on another screen show up. Each change saves the task through Repo,
 * logs a history entry and reschedules or cancels its alarms. The screen finishes when the id is
 * missing or not positive, or when it no longer resolves to a task.
 */
package com.cymenix.worktasks.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.cymenix.worktasks.R;
import com.cymenix.worktasks.data.HistoryEntry;
import com.cymenix.worktasks.data.Repo;
import com.cymenix.worktasks.data.Task;
import com.cymenix.worktasks.notify.AlarmScheduler;
import com.cymenix.worktasks.notify.NotificationHelper;
import com.cymenix.worktasks.notify.Snoozer;
import com.cymenix.worktasks.util.TimeUtil;

import java.util.List;

public class TaskDetailActivity extends BaseActivity {

    /**
     * Intent extra holding the task's long id. The same key is used to open the editor, so both
     * screens read the id the same way.
     */
    public static final String EXTRA_TASK_ID = "task_id";

    private Repo repo;
    /**
     * The task on screen. The switches and the done toggle change it in place before saving it,
     * and it is replaced by a fresh copy from Repo on resume and after a quick action.
     */
    private Task task;
    /**
     * True while bindSwitches sets checked states from code, so the shared listener ignores those
     * changes instead of saving and rescheduling.
     */
    private boolean binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        repo = Repo.get(this);

        // A missing extra gives 0, which the check below treats as no task, so the screen closes
        // instead of binding a null task.
        long id = getIntent().getLongExtra(EXTRA_TASK_ID, 0);
        task = id > 0 ? repo.task(id) : null;
        if (task == null) { finish(); return; }

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnEdit).setOnClickListener(v -> {
            Intent i = new Intent(this, AddEditActivity.class);
            i.putExtra(EXTRA_TASK_ID, task.id);
            startActivity(i);
        });
        findViewById(R.id.btnDone).setOnClickListener(v -> toggleDone());
        findViewById(R.id.btnSnooze).setOnClickListener(v -> showSnooze());

        bindSwitches();
        buildSnoozeRow();
        bind();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume still runs when onCreate has called finish early, so a null task must be
        // skipped here.
        if (task == null) return;
        // Reloaded so that edits saved by the editor appear. A null result means the id no longer
        // resolves, and the screen closes.
        task = repo.task(task.id);
        if (task == null) { finish(); return; }
        bindSwitches(); bind();
    }

    // ---------- alert switches ----------
    private void bindSwitches() {
        SwitchCompat s24 = findViewById(R.id.sw24);
        SwitchCompat s3  = findViewById(R.id.sw3);
        SwitchCompat s30 = findViewById(R.id.sw30);
        SwitchCompat sOn = findViewById(R.id.swAt);
        // setChecked also fires listeners left attached by an earlier call, such as the one from
        // onResume, so the flag must wrap these calls.
        binding = true;
        s24.setChecked(task.alert24h); s3.setChecked(task.alert3h);
        s30.setChecked(task.alert30m); sOn.setChecked(task.alertAt);
        binding = false;
        // One listener serves all four switches. It maps the source button to its alert field,
        // treats any button other than the first three as the on-time switch, then saves through
        // applyAlerts.
        CompoundButton.OnCheckedChangeListener l = (b, v) -> {
            if (binding) return;
            if (b == s24) task.alert24h = v;
            else if (b == s3) task.alert3h = v;
            else if (b == s30) task.alert30m = v;
            else task.alertAt = v;
            applyAlerts();
        };
        s24.setOnCheckedChangeListener(l); s3.setOnCheckedChangeListener(l);
        s30.setOnCheckedChangeListener(l); sOn.setOnCheckedChangeListener(l);
    }

    /**
     * Saves the task, schedules its alarms again from the new alert flags, and logs an "updated"
     * history entry, in that order.
     */
    private void applyAlerts() {
        repo.updateTask(task);
        AlarmScheduler.schedule(this, task);
        repo.log(task.id, task.title, "updated", "");
    }

    // ---------- snooze ----------
    /** Five preset chips plus a custom chip that opens the snooze picker. */
    private void buildSnoozeRow() {
        LinearLayout row = findViewById(R.id.snoozeRow);
        row.removeAllViews();
        // Chip values in minutes. showSnooze keeps its own copy of this list, so the two must
        // change together.
        final int[] mins = {5, 10, 15, 30, 60};
        for (int i = 0; i < mins.length; i++) {
            final int m = mins[i];
            TextView c = new TextView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // Every chip has zero width and weight 1, so the row splits its width equally. Only
            // chips after the first get a start gap.
            if (i > 0) lp.setMarginStart(dp(5));
            c.setLayoutParams(lp);
            c.setBackgroundResource(R.drawable.bg_snooze);
            c.setGravity(Gravity.CENTER);
            c.setPadding(0, dp(9), 0, dp(9));
            c.setTextSize(11);
            c.setTypeface(null, Typeface.BOLD);
            c.setTextColor(ContextCompat.getColor(this, R.color.tx));
            // 60 minutes shows the short hour label rather than "60" followed by the minutes
            // label.
            c.setText(m == 60 ? getString(R.string.hour_short)
                    : m + " " + getString(R.string.minutes_short));
            c.setOnClickListener(v -> doSnooze(m));
            row.addView(c);
        }

        // Custom chip
        TextView custom = new TextView(this);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        clp.setMarginStart(dp(5));
        custom.setLayoutParams(clp);
        custom.setBackgroundResource(R.drawable.bg_snooze_custom);
        custom.setGravity(Gravity.CENTER);
        custom.setPadding(0, dp(9), 0, dp(9));
        custom.setTextSize(10.5f);
        custom.setTypeface(null, Typeface.BOLD);
        custom.setTextColor(ContextCompat.getColor(this, R.color.mut));
        custom.setText(R.string.snooze_custom);
        custom.setOnClickListener(v -> customSnooze());
        row.addView(custom);
    }

    private void doSnooze(int minutes) {
        // Snoozer.apply returns the time the snooze ends, which the badge shows right away without
        // a full rebind.
        long until = Snoozer.apply(this, task.id, minutes);
        TextView badge = findViewById(R.id.txtSnoozed);
        badge.setVisibility(View.VISIBLE);
        badge.setText(getString(R.string.snoozed_until, TimeUtil.deadlineLabel(until, this)));
    }

    private void showSnooze() {
        String[] items = {"5 " + getString(R.string.minutes_short),
                "10 " + getString(R.string.minutes_short),
                "15 " + getString(R.string.minutes_short),
                "30 " + getString(R.string.minutes_short),
                getString(R.string.hour_short),
                getString(R.string.snooze_custom)};
        new AlertDialog.Builder(this)
                .setTitle(R.string.snooze_title)
                .setItems(items, (d, w) -> {
                    int[] mins = {5, 10, 15, 30, 60};
                    if (w < mins.length) doSnooze(mins[w]); else customSnooze();
                })
                .show();
    }

    private void customSnooze() {
        // The picker passes the chosen minutes back into doSnooze, so custom and preset snoozes
        // update the badge the same way.
        SnoozeDialog.show(this, task.title, this::doSnooze);
    }

    private void toggleDone() {
        // Any status other than done is marked done, and reopening always returns to pending, even
        // if the task was in progress before.
        boolean markingDone = task.status != Task.STATUS_DONE;
        task.status = markingDone ? Task.STATUS_DONE : Task.STATUS_PENDING;
        // Reopening clears completedAt to 0 rather than keeping the old completion time.
        task.completedAt = markingDone ? System.currentTimeMillis() : 0;
        repo.updateTask(task);
        repo.log(task.id, task.title, markingDone ? "done" : "reopened", "");
        // Marking done cancels both the scheduled alarms and any notifications already shown for
        // this task. Reopening schedules alarms again from the task's alert flags.
        if (markingDone) { AlarmScheduler.cancelAll(this, task.id);
            NotificationHelper.cancelAll(this, task.id); }
        else AlarmScheduler.schedule(this, task);
        bind();
    }

    // ---------- bind ----------
    private void bind() {
        TextView title = findViewById(R.id.txtTitle);

        // Long-press the task name for the quick actions sheet.
        title.setOnLongClickListener(v -> {
            TaskActions.haptic(v);
            // After a quick action the task is read again. If the id no longer resolves, the
            // screen closes; otherwise the views are rebound with the new copy.
            TaskActions.show(this, task, () -> {
                Task t = repo.task(task.id);
                if (t == null) finish(); else { task = t; bind(); }
            });
            return true;
        });
        TextView badgePrio = findViewById(R.id.badgePriority);
        TextView badgeStatus = findViewById(R.id.badgeStatus);
        TextView badgeId = findViewById(R.id.badgeId);
        TextView deadline = findViewById(R.id.txtDeadline);

        title.setText(task.title);
        // The shown number is the id plus 1000, so id 7 shows "#1007".
        badgeId.setText("#" + (task.id + 1000));

        // 6dp converted to pixels by truncation, for example 6 × 2.75 = 16.5, which gives 16.
        badgeStatus.setCompoundDrawablePadding((int) (getResources().getDisplayMetrics().density * 6));
        badgeStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(TaskRow.dotRes(task), 0, 0, 0);

        switch (task.priority) {
            case Task.PRIORITY_URGENT:
                badgePrio.setText(R.string.prio_urgent);
                badgePrio.setBackgroundResource(R.drawable.bg_badge_red);
                badgePrio.setTextColor(ContextCompat.getColor(this, R.color.red)); break;
            case Task.PRIORITY_IMPORTANT:
                badgePrio.setText(R.string.prio_important);
                badgePrio.setBackgroundResource(R.drawable.bg_badge_org);
                badgePrio.setTextColor(ContextCompat.getColor(this, R.color.org)); break;
            // Any priority other than urgent or important gets the normal label and muted style.
            default:
                badgePrio.setText(R.string.prio_normal);
                badgePrio.setBackgroundResource(R.drawable.bg_badge_mut);
                badgePrio.setTextColor(ContextCompat.getColor(this, R.color.band_text)); break;
        }

        // A single timestamp is used for both the overdue test and the snooze check below, so they
        // agree within one bind.
        long now = System.currentTimeMillis();
        // Done takes precedence over overdue, and overdue over in-progress.
        if (task.isDone()) {
            badgeStatus.setText(R.string.status_done);
            badgeStatus.setBackgroundResource(R.drawable.bg_badge_acc);
            badgeStatus.setTextColor(ContextCompat.getColor(this, R.color.acc));
        } else if (task.isOverdue(now)) {
            badgeStatus.setText(R.string.status_overdue);
            badgeStatus.setBackgroundResource(R.drawable.bg_badge_red);
            badgeStatus.setTextColor(ContextCompat.getColor(this, R.color.red));
        } else if (task.status == Task.STATUS_PROGRESS) {
            badgeStatus.setText(R.string.status_progress);
            badgeStatus.setBackgroundResource(R.drawable.bg_badge_org);
            badgeStatus.setTextColor(ContextCompat.getColor(this, R.color.org));
        } else {
            badgeStatus.setText(R.string.status_pending);
            badgeStatus.setBackgroundResource(R.drawable.bg_badge_acc);
            badgeStatus.setTextColor(ContextCompat.getColor(this, R.color.acc));
        }

        deadline.setText(TimeUtil.deadlineLabel(task.deadlineAt, this));

        TextView notes = findViewById(R.id.txtNotes);
        View notesCard = findViewById(R.id.notesCard);
        // Text that is only whitespace counts as empty and hides the notes card.
        if (task.notes == null || task.notes.trim().isEmpty()) {
            notesCard.setVisibility(View.GONE);
        } else {
            notesCard.setVisibility(View.VISIBLE);
            notes.setText(task.notes);
        }

        TextView details = findViewById(R.id.txtDetails);
        View detailsCard = findViewById(R.id.detailsCard);
        if (task.details == null || task.details.trim().isEmpty()) {
            detailsCard.setVisibility(View.GONE);
        } else {
            detailsCard.setVisibility(View.VISIBLE);
            details.setText(task.details);
        }

        TextView snoozed = findViewById(R.id.txtSnoozed);
        // A snooze end time that is zero or already past hides the badge.
        if (task.snoozeUntil > now) {
            snoozed.setVisibility(View.VISIBLE);
            snoozed.setText(getString(R.string.snoozed_until, TimeUtil.deadlineLabel(task.snoozeUntil, this)));
        } else snoozed.setVisibility(View.GONE);

        ((TextView) findViewById(R.id.btnDone)).setText(task.isDone()
                ? R.string.mark_pending : R.string.done_btn);

        LinearLayout history = findViewById(R.id.historyContainer);
        // History rows are rebuilt from scratch on every bind, so repeated binds do not pile up
        // duplicate rows.
        history.removeAllViews();
        List<HistoryEntry> list = repo.history().forTask(task.id);
        if (list.isEmpty()) {
            TextView none = new TextView(this);
            none.setText(R.string.empty_state);
            none.setTextColor(ContextCompat.getColor(this, R.color.mut));
            none.setTextSize(11);
            history.addView(none);
        } else {
            for (HistoryEntry h : list) {
                View item = LayoutInflater.from(this).inflate(R.layout.item_history, history, false);
                TextView hType = item.findViewById(R.id.hType);
                TextView hTime = item.findViewById(R.id.hTime);
                TextView hTitle = item.findViewById(R.id.hTitle);
                TextView hDetail = item.findViewById(R.id.hDetail);
                item.setBackgroundResource(android.R.color.transparent);
                item.setPadding(0, dp(3), 0, dp(3));
                hType.setText(label(h.type));
                hType.setBackgroundResource(R.drawable.bg_badge_mut);
                hType.setTextColor(ContextCompat.getColor(this, R.color.mut));
                hTime.setText(TimeUtil.time(h.at, this));
                // When the entry has no text of its own, the row falls back to the task title
                // stored with the entry.
                hTitle.setText(h.text == null || h.text.isEmpty() ? h.taskTitle : h.text);
                hTitle.setTextSize(11.5f);
                hDetail.setVisibility(View.GONE);
                history.addView(item);
            }
        }
    }

    /**
     * Maps a history type string to its label. "updated" and any unrecognised type both get the
     * updated label.
     */
    private String label(String type) {
        switch (type) {
            case "created": return getString(R.string.h_created);
            case "snoozed": return getString(R.string.h_snoozed);
            case "done": return getString(R.string.h_done);
            case "deleted": return getString(R.string.h_deleted);
            case "reopened": return getString(R.string.h_reopened);
            case "alert": return getString(R.string.h_alert);
            default: return getString(R.string.h_updated);
        }
    }

    /**
     * Converts dp to pixels with rounding, so 5dp at density 2.0 gives 10.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}

package com.cymenix.worktasks.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cymenix.worktasks.R;
import com.cymenix.worktasks.data.Task;
import com.cymenix.worktasks.util.TimeUtil;

/**
 * Builds a task row card from item_task.xml.
 */
public class TaskRow {

    /** Status dot for a task. */
    public static int dotRes(Task t) {
        // Done is checked before status, so a done task always gets the done dot.
        if (t.isDone()) return R.drawable.dot_done;
        if (t.status == Task.STATUS_PROGRESS) return R.drawable.dot_progress;
        return R.drawable.dot_todo;
    }

    /** Each row keeps its own click listener; pass {@code onChanged} so a long-press
     *  action can refresh the list it lives in. */
    public static View build(Context ctx, Task t) { return build(ctx, t, null); }

    public static View build(Context ctx, Task t, Runnable onChanged) {
        // With a null parent the root's XML layout_ attributes are not applied. The container the
        // row is added to supplies its layout params.
        View v = LayoutInflater.from(ctx).inflate(R.layout.item_task, null, false);
        TextView title = v.findViewById(R.id.rowTitle);
        TextView meta = v.findViewById(R.id.rowMeta);
        TextView time = v.findViewById(R.id.rowTime);
        View bar = v.findViewById(R.id.priorityBar);
        v.findViewById(R.id.rowDot).setBackgroundResource(dotRes(t));

        title.setText(t.title);

        long now = System.currentTimeMillis();
        StringBuilder m = new StringBuilder();
        if (t.isDone()) m.append(ctx.getString(R.string.status_done));
        else if (t.isOverdue(now)) m.append(ctx.getString(R.string.status_overdue)).append(" · ")
                .append(TimeUtil.dayLabel(t.deadlineAt, ctx));
        else { m.append(TimeUtil.dayLabel(t.deadlineAt, ctx));
            if (t.status == Task.STATUS_PROGRESS)
                m.append(" · ").append(ctx.getString(R.string.status_progress)); }
        // The priority suffix is shown only for open tasks. Any priority other than normal or urgent
        // is shown as important.
        if (t.priority != Task.PRIORITY_NORMAL && !t.isDone())
            m.append(" · ").append(ctx.getString(
                    t.priority == Task.PRIORITY_URGENT ? R.string.prio_urgent : R.string.prio_important));
        meta.setText(m.toString());
        time.setText(TimeUtil.time(t.deadlineAt, ctx));
        // Only open overdue rows get a red time. Each row is inflated fresh, so other rows keep
        // the layout's colour.
        if (!t.isDone() && t.isOverdue(now))
            time.setTextColor(ContextCompat.getColor(ctx, R.color.red));

        if (t.priority == Task.PRIORITY_URGENT) bar.setBackgroundResource(R.drawable.bg_bar_red);
        else if (t.priority == Task.PRIORITY_IMPORTANT) bar.setBackgroundResource(R.drawable.bg_bar_org);
        else bar.setBackgroundResource(R.drawable.bg_bar_mut);

        v.setOnClickListener(x -> {
            Intent i = new Intent(ctx, TaskDetailActivity.class);
            i.putExtra(TaskDetailActivity.EXTRA_TASK_ID, t.id);
            ctx.startActivity(i);
        });

        // Long-press a row for quick actions. Needs an Activity for the dialog.
        v.setOnLongClickListener(x -> {
            // Returning false leaves the long press unhandled when ctx is not an Activity, because
            // the actions dialog needs one.
            if (!(ctx instanceof Activity)) return false;
            TaskActions.haptic(x);
            // A null onChanged is passed as null. Taking onChanged::run on a null reference would
            // throw at once.
            TaskActions.show((Activity) ctx, t,
                    onChanged == null ? null : onChanged::run);
            return true;
        });
        return v;
    }
}

package com.cymenix.worktasks.notify;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cymenix.worktasks.data.Task;

import java.util.List;

/** Schedules the four reminder alarms (24h / 3h / 30min / at-deadline) plus an
 *  optional snooze alarm for one task. Uses exact alarms when permitted, with an
 *  inexact fallback so nothing crashes if the exact-alarm permission is absent. */
public class AlarmScheduler {

    /**
     * 86_400_000 ms. H3 is 10_800_000 ms and M30 is 1_800_000 ms.
     */
    public static final long H24 = 24L * 60 * 60 * 1000;
    public static final long H3 = 3L * 60 * 60 * 1000;
    public static final long M30 = 30L * 60 * 1000;

    /**
     * Each task gets slots 0-9: task 42, slot 2 gives 422. The slot stays below 10, so the codes
     * of different tasks don't meet.
     */
    private static int requestCode(long taskId, int slot) {
        return (int) (taskId * 10 + slot);
    }

    private static PendingIntent alertIntent(Context context, long taskId, int slot) {
        Intent i = new Intent(context, AlarmReceiver.class);
        i.setAction(AlarmReceiver.ACTION_ALERT);
        i.putExtra(AlarmReceiver.EXTRA_TASK_ID, taskId);
        i.putExtra(AlarmReceiver.EXTRA_SLOT, slot);
        // Matching uses request code and action, not extras. FLAG_UPDATE_CURRENT refreshes the
        // extras on re-scheduling.
        return PendingIntent.getBroadcast(context, requestCode(taskId, slot), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** True if exact alarms are permitted (always true below Android 12). */
    public static boolean canExact(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    private static void set(Context context, long triggerAt, PendingIntent pi) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        if (canExact(context)) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        } else {
            // With the inexact fallback, the system may deliver the alert later than triggerAt.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        }
    }

    /** Cancel every alarm (all slots + snooze) for a task. */
    public static void cancelAll(Context context, long taskId) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Covers slots 0-3 and snooze slot 9. The intents are built the same way as in schedule,
        // so they match what was set.
        for (int slot = 0; slot <= 9; slot++) {
            am.cancel(alertIntent(context, taskId, slot));
        }
    }

    /** Schedule (or re-schedule) all alarms for a task. Cancels any existing
     *  ones first; does nothing for done tasks. */
    public static void schedule(Context context, Task t) {
        cancelAll(context, t.id);
        if (t.isDone()) return;

        long now = System.currentTimeMillis();
        // The index doubles as the slot sent to AlarmReceiver and NotificationHelper.show: 0 =
        // 24h, 1 = 3h, 2 = 30min, 3 = at deadline. A 10:00 deadline fires at 10:00 the day before,
        // 07:00, 09:30 and 10:00.
        long[] offsets = {H24, H3, M30, 0};
        boolean[] enabled = {t.alert24h, t.alert3h, t.alert30m, t.alertAt};
        for (int i = 0; i < offsets.length; i++) {
            if (!enabled[i]) continue;
            long at = t.deadlineAt - offsets[i];
            // Past times are skipped, so a task with deadline 0 or one already due gets no slot
            // alarms.
            if (at > now) set(context, at, alertIntent(context, t.id, i));
        }

        // Slot 9 is reserved for the snooze alarm.
        if (t.snoozeUntil > now) {
            set(context, t.snoozeUntil, alertIntent(context, t.id, 9));
        }
    }

    /** (Re-)schedule alarms for a list of tasks. */
    public static void scheduleAll(Context context, List<Task> tasks) {
        for (Task t : tasks) {
            schedule(context, t);
        }
    }
}

/*
 * Posts one reminder notification per task and slot on the high-importance alerts channel. Tapping
 * it opens the task's detail screen, its Done action is a broadcast to AlarmReceiver, and its
 * Snooze action opens SnoozeActivity. The notification id and the request codes of its
 * PendingIntents all come from notifId, the same taskId * 10 + slot formula AlarmScheduler uses,
 * so cancelAll can clear every slot the scheduler may fire. On Android 8 and later the channel
 * must be created by ensureChannels before show can display anything.
 */
package com.cymenix.worktasks.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cymenix.worktasks.R;
import com.cymenix.worktasks.data.Task;
import com.cymenix.worktasks.ui.TaskDetailActivity;
import com.cymenix.worktasks.util.TimeUtil;

/** Builds and posts per-task reminder notifications. */
public class NotificationHelper {

    public static final String CHANNEL = "alerts";

    /**
     * Creating a channel that already exists only updates its name and description, so this can
     * run on every start without resetting the user's settings.
     */
    public static void ensureChannels(Context c) {
        NotificationChannel ch = new NotificationChannel(
                CHANNEL,
                c.getString(R.string.notif_channel_alerts),
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(c.getString(R.string.notif_channel_alerts_desc));
        ch.enableVibration(true);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    /** Stable notification id for a (task, slot) pair. */
    public static int notifId(long taskId, int slot) {
        // Example: task 42 slot 2 gives 422, and its snooze slot 9 gives 429.
        return (int) (taskId * 10 + slot);
    }

    public static void show(Context c, Task t, int slot) {
        // Slots: 0 = 24h, 1 = 3h, 2 = 30min, anything else = at deadline.
        String bucket;
        // Slot 9, the snooze alarm, falls to the default and reads as the at-deadline text.
        switch (slot) {
            case 0: bucket = c.getString(R.string.notif_24h); break;
            case 1: bucket = c.getString(R.string.notif_3h); break;
            case 2: bucket = c.getString(R.string.notif_30m); break;
            default: bucket = c.getString(R.string.notif_at); break;
        }
        String title = (t.title != null && !t.title.isEmpty()) ? t.title : c.getString(R.string.app_name);
        String text = bucket + " · " + TimeUtil.deadlineLabel(t.deadlineAt, c);

        // The content and Done intents share this request code without clashing, since one is an
        // activity PendingIntent and the other a broadcast.
        int id = notifId(t.id, slot);

        // Tapping opens the task detail.
        Intent open = new Intent(c, TaskDetailActivity.class);
        open.putExtra(TaskDetailActivity.EXTRA_TASK_ID, t.id);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentPi = PendingIntent.getActivity(
                c, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // "Done" action handled in the background by AlarmReceiver.
        Intent done = new Intent(c, AlarmReceiver.class);
        done.setAction(AlarmReceiver.ACTION_DONE);
        done.putExtra(AlarmReceiver.EXTRA_TASK_ID, t.id);
        done.putExtra(AlarmReceiver.EXTRA_SLOT, slot);
        PendingIntent donePi = PendingIntent.getBroadcast(
                c, id, done,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // "Snooze" action opens the SnoozeActivity (duration picker).
        Intent snooze = new Intent(c, SnoozeActivity.class);
        // Literal keys read back by SnoozeActivity; "task_id" matches the value of
        // AlarmReceiver.EXTRA_TASK_ID.
        snooze.putExtra("task_id", t.id);
        snooze.putExtra("slot", slot);
        snooze.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Offset by 5000 so its request code differs from the content intent's, which is also an
        // activity PendingIntent.
        PendingIntent snoozePi = PendingIntent.getActivity(
                c, id + 5000, snooze,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // PRIORITY_HIGH only matters below Android 8; on newer versions the channel's importance
        // decides.
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_bell)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setContentIntent(contentPi)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .addAction(R.drawable.ic_check, c.getString(R.string.notif_action_done), donePi)
                .addAction(R.drawable.ic_clock, c.getString(R.string.notif_action_snooze), snoozePi);

        // Urgent tasks get a red accent colour, and others keep the default.
        if (t.priority == Task.PRIORITY_URGENT) b.setColor(0xFFC0392B);

        try {
            NotificationManagerCompat.from(c).notify(id, b.build());
        } catch (SecurityException e) {
            // Missing notification permission - nothing to show.
        }
    }

    public static void cancel(Context c, long taskId, int slot) {
        NotificationManagerCompat.from(c).cancel(notifId(taskId, slot));
    }

    /** Cancel every notification (all slots) for a task. */
    public static void cancelAll(Context c, long taskId) {
        // Slots 0 to 9 cover the four alert slots and snooze slot 9, matching
        // AlarmScheduler.cancelAll.
        for (int slot = 0; slot <= 9; slot++) {
            cancel(c, taskId, slot);
        }
    }
}

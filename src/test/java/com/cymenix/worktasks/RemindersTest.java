/*
 * Robolectric tests of reminders: which alarm slots AlarmScheduler sets for a task, the
 * notification an alarm posts and its Done action, and the snooze action that opens
 * SnoozeActivity. Alarms are found through the shadow alarm manager by the task_id and slot extras
 * of their pending intents, and slots() and history() from Ui read back the state after each step.
 */
package com.cymenix.worktasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.cymenix.worktasks.data.Task;
import com.cymenix.worktasks.notify.AlarmScheduler;
import com.cymenix.worktasks.notify.NotificationHelper;
import com.cymenix.worktasks.notify.SnoozeActivity;
import com.cymenix.worktasks.ui.TaskDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

import static com.cymenix.worktasks.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 11 and the notification's snooze: alarms, the alert, Done and SnoozeActivity. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private static ShadowNotificationManager notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }

    /**
     * The first scheduled alarm whose intent carries both this task id and this slot, or null when
     * none does.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm(Context c, long taskId, int slot) {
        for (ShadowAlarmManager.ScheduledAlarm al : alarms(c).getScheduledAlarms()) {
            Intent i = shadowOf(al.operation).getSavedIntent();
            if (i.getLongExtra("task_id", 0) == taskId && i.getIntExtra("slot", -1) == slot) return al;
        }
        return null;
    }

    /**
     * A deadline 48 hours ahead keeps every slot in the future: all four are set and slot 1 fires
     * H3 before the deadline; turning off alert3h drops only slot 1, and a done task keeps no
     * alarms.
     */
    @Test
    public void alarmsFollowTheSlotsAndDoneCancelsThem() {
        Task t = saved("تجديد الرخصة", System.currentTimeMillis() + 48 * 3600_000L, 0);
        AlarmScheduler.schedule(app(), t);
        assertEquals(Arrays.asList(0, 1, 2, 3), slots(app(), t.id));
        assertEquals(t.deadlineAt - AlarmScheduler.H3, alarm(app(), t.id, 1).triggerAtTime);
        t.alert3h = false;
        AlarmScheduler.schedule(app(), t);
        assertEquals(Arrays.asList(0, 2, 3), slots(app(), t.id));
        t.status = Task.STATUS_DONE;
        AlarmScheduler.schedule(app(), t);
        assertTrue(slots(app(), t.id).isEmpty());
    }

    @Test
    public void alertPostsNotificationAndDoneActionCompletesTask() throws Exception {
        Task t = saved("مراجعة العقد", System.currentTimeMillis() + 48 * 3600_000L, 0);
        AlarmScheduler.schedule(app(), t);
        alarms(app()).fireAlarm(alarm(app(), t.id, 1));
        idle();
        Notification n = notifications().getNotification(NotificationHelper.notifId(t.id, 1));
        assertNotNull(n);
        assertEquals(NotificationHelper.CHANNEL, n.getChannelId());
        assertEquals("مراجعة العقد", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(app().getString(R.string.notif_3h)));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(TaskDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(t.id, open.getLongExtra("task_id", 0));
        assertEquals(Arrays.asList("alert"), history(t.id));

        assertEquals(app().getString(R.string.notif_action_done), n.actions[0].title.toString());
        n.actions[0].actionIntent.send();
        idle();
        assertTrue(repo().task(t.id).isDone());
        assertTrue(slots(app(), t.id).isEmpty());
        assertEquals(0, notifications().size());
        // History is newest first, so the done entry comes before the alert.
        assertEquals(Arrays.asList("done", "alert"), history(t.id));
    }

    @Test
    public void snoozeActionOpensPickerThatSnoozesOrCancels() {
        Task t = saved("موعد الطبيب", System.currentTimeMillis() + 48 * 3600_000L, 0);
        // Posted directly for slot 3, without any alarm.
        NotificationHelper.show(app(), t, 3);
        PendingIntent snooze = notifications().getNotification(NotificationHelper.notifId(t.id, 3)).actions[1].actionIntent;
        Intent i = shadowOf(snooze).getSavedIntent();
        assertEquals(SnoozeActivity.class.getName(), i.getComponent().getClassName());

        // Each run builds a new SnoozeActivity from the same saved intent.
        SnoozeActivity cancel = Robolectric.buildActivity(SnoozeActivity.class, i).setup().get();
        assertEquals("موعد الطبيب", text(cancel, R.id.dlgTask));
        click(cancel, R.id.btnCancel);
        assertTrue(cancel.isFinishing());
        // Cancelling leaves snoozeUntil at 0.
        assertEquals(0, repo().task(t.id).snoozeUntil);

        long before = System.currentTimeMillis();
        SnoozeActivity preset = Robolectric.buildActivity(SnoozeActivity.class, i).setup().get();
        click(preset, R.id.sn15);
        long until = repo().task(t.id).snoozeUntil;
        // now plus 15 minutes, with one minute of slack for the time the test takes.
        assertTrue(until >= before + 15 * 60_000L && until < before + 16 * 60_000L);
        assertEquals(until, alarm(preset, t.id, 9).triggerAtTime);
        assertTrue(preset.isFinishing());

        SnoozeActivity custom = Robolectric.buildActivity(SnoozeActivity.class, i).setup().get();
        click(custom, R.id.snCustom);
        ((EditText) dialog().findViewById(R.id.inputHours)).setText("2");
        dialog().findViewById(R.id.btnHoursApply).performClick();
        idle();
        until = repo().task(t.id).snoozeUntil;
        assertTrue(until >= before + 120 * 60_000L && until < before + 121 * 60_000L);
        // Two snoozes are logged; cancelling adds no entry.
        assertEquals(Arrays.asList("snoozed", "snoozed"), history(t.id));
        assertTrue(custom.isFinishing());
    }
}

/*
 * Drives the real screens through the Ui helpers (adding, editing and deleting tasks, list tabs,
 * the detail screen's switches, done button and snooze, long-press actions, history and settings)
 * and then checks what they leave behind in the Repo, the history log and the scheduled alarms.
 * Each click helper idles the main looper, so asserts see the work that the screens post.
 */
package com.cymenix.worktasks;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.cymenix.worktasks.data.Task;
import com.cymenix.worktasks.ui.AddEditActivity;
import com.cymenix.worktasks.ui.HistoryActivity;
import com.cymenix.worktasks.ui.MainActivity;
import com.cymenix.worktasks.ui.SettingsActivity;
import com.cymenix.worktasks.ui.TaskDetailActivity;
import com.cymenix.worktasks.ui.TaskListActivity;
import com.cymenix.worktasks.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.cymenix.worktasks.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4, 5, 7, 8, 9, 10, 12 and 13 through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600_000L;

    @Test
    public void addTaskByHand() {
        // The 3-hour default alert is turned off before the screen opens, so the new task's alert
        // switches start from that default.
        Prefs.setDefAlert3(app(), false);
        AddEditActivity a = start(AddEditActivity.class, 0);
        // Saving with an empty title shows the required-title toast and stores nothing.
        click(a, R.id.btnSave);
        assertEquals(a.getString(R.string.title_required), ShadowToast.getTextOfLatestToast());
        assertTrue(repo().allTasks().isEmpty());

        ((EditText) a.findViewById(R.id.inputTitle)).setText("تسليم التقرير");
        ((EditText) a.findViewById(R.id.inputNotes)).setText("النسخة النهائية");
        ((EditText) a.findViewById(R.id.inputPlace)).setText("المكتب");
        // Date and time are picked through the real picker dialogs, each confirmed with its
        // positive button.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 3);
        click(a, R.id.btnDate);
        DatePickerDialog dp = (DatePickerDialog) dialog();
        dp.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(a, R.id.btnTime);
        TimePickerDialog tp = (TimePickerDialog) dialog();
        tp.updateTime(10, 30);
        tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(a, R.id.prioUrgent);
        // This click leaves the 30-minute alert off, so only the 24-hour and on-time alerts are
        // saved.
        click(a, R.id.alert30);
        click(a, R.id.btnSave);

        List<Task> all = repo().allTasks();
        assertEquals(1, all.size());
        Task t = all.get(0);
        assertEquals("تسليم التقرير", t.title);
        assertEquals("المكتب", t.place);
        assertEquals(Task.PRIORITY_URGENT, t.priority);
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(t.deadlineAt);
        assertEquals(day.get(Calendar.DAY_OF_YEAR), due.get(Calendar.DAY_OF_YEAR));
        assertEquals(10, due.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, due.get(Calendar.MINUTE));
        assertTrue(t.alert24h && !t.alert3h && !t.alert30m && t.alertAt);
        assertEquals(Arrays.asList("created"), history(t.id));
        // The 24-hour alert takes slot 0 and the on-time alert slot 3.
        assertEquals(Arrays.asList(0, 3), slots(a, t.id));
        // A successful save finishes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void editThenDelete() {
        // saved() writes no history, so the only entries here come from the screen.
        Task t = saved("قديم", System.currentTimeMillis() + 5 * HOUR, 0);
        AddEditActivity a = start(AddEditActivity.class, t.id);
        assertEquals("قديم", text(a, R.id.inputTitle));
        ((EditText) a.findViewById(R.id.inputTitle)).setText("جديد");
        click(a, R.id.btnSave);
        assertEquals("جديد", repo().task(t.id).title);

        a = start(AddEditActivity.class, t.id);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnDelete).getVisibility());
        click(a, R.id.btnDelete);
        // The task stays until the confirmation dialog's positive button is pressed.
        assertNotNull(repo().task(t.id));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(repo().task(t.id));
        // History reads newest first, so the delete comes before the earlier edit.
        assertEquals(Arrays.asList("deleted", "updated"), history(t.id).subList(0, 2));
    }

    @Test
    public void taskListTabsAndTaps() {
        long now = System.currentTimeMillis();
        Task late = saved("متأخرة", now - HOUR, 0);
        saved("قادمة", now + HOUR, 0);
        saved("منجزة", now + HOUR, 2);
        TaskListActivity a = start(TaskListActivity.class, 0);
        // The counts line is formatted with 2 and 1 for these three tasks.
        assertEquals(a.getString(R.string.open_tasks_count, 2, 1), text(a, R.id.txtCounts));
        LinearLayout list = a.findViewById(R.id.listContainer);
        // The container has six children for three tasks, so it holds more than the task rows.
        assertEquals(6, list.getChildCount());
        click(a, R.id.tabOverdue);
        assertEquals(1, list.getChildCount());
        assertEquals("متأخرة", ((TextView) list.getChildAt(0).findViewById(R.id.rowTitle)).getText().toString());
        // Tapping a row starts the detail screen with that task's id as an extra.
        list.getChildAt(0).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(late.id, next.getLongExtra(TaskDetailActivity.EXTRA_TASK_ID, 0));
        click(a, R.id.tabDone);
        assertEquals(1, list.getChildCount());
        // The task is deleted behind the screen's back; pressing the tab again reloads the list,
        // which is now empty.
        repo().tasks().delete(repo().task(late.id));
        click(a, R.id.tabOverdue);
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyState).getVisibility());
        click(a, R.id.btnAdd);
        assertEquals(AddEditActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailShowsTaskAndSwitchesSaveAndDoneToggles() {
        // Status 1 with a deadline 30 hours away shows the in-progress badge.
        Task t = AppStartTest.task("زيارة", System.currentTimeMillis() + 30 * HOUR, 1);
        t.details = "الدور الثالث";
        t.priority = Task.PRIORITY_IMPORTANT;
        repo().insertTask(t);
        repo().log(t.id, t.title, "created", "");
        TaskDetailActivity a = start(TaskDetailActivity.class, t.id);
        assertEquals("زيارة", text(a, R.id.txtTitle));
        // The badge shows the task id plus 1000.
        assertEquals("#" + (t.id + 1000), text(a, R.id.badgeId));
        assertEquals(a.getString(R.string.prio_important), text(a, R.id.badgePriority));
        assertEquals(a.getString(R.string.status_progress), text(a, R.id.badgeStatus));
        // With no notes the notes card is hidden, while the details text is shown.
        assertEquals(View.GONE, a.findViewById(R.id.notesCard).getVisibility());
        assertEquals("الدور الثالث", text(a, R.id.txtDetails));
        assertEquals(1, ((LinearLayout) a.findViewById(R.id.historyContainer)).getChildCount());

        ((SwitchCompat) a.findViewById(R.id.sw24)).setChecked(false);
        assertFalse(repo().task(t.id).alert24h);
        assertEquals(Arrays.asList(1, 2, 3), slots(a, t.id));
        // Marking the task done cancels all its alarms and turns the button into reopen; a second
        // press sets it back to pending.
        click(a, R.id.btnDone);
        assertTrue(repo().task(t.id).isDone());
        assertTrue(slots(a, t.id).isEmpty());
        assertEquals(a.getString(R.string.mark_pending), text(a, R.id.btnDone));
        click(a, R.id.btnDone);
        assertEquals(Task.STATUS_PENDING, repo().task(t.id).status);
        // The switch change was logged as "updated", between "created" and "done".
        assertEquals(Arrays.asList("reopened", "done", "updated", "created"), history(t.id));
        assertEquals(4, ((LinearLayout) a.findViewById(R.id.historyContainer)).getChildCount());
    }

    @Test
    public void snoozeFromChipDialogAndCustomHours() {
        Task t = saved("مكالمة", System.currentTimeMillis() + 10 * HOUR, 0);
        TaskDetailActivity a = start(TaskDetailActivity.class, t.id);
        long before = System.currentTimeMillis();
        ((LinearLayout) a.findViewById(R.id.snoozeRow)).getChildAt(0).performClick();
        long until = repo().task(t.id).snoozeUntil;
        assertTrue(until >= before + 5 * 60_000L && until < before + 6 * 60_000L);
        // The snooze alarm takes slot 9, and the screen shows the snoozed line.
        assertTrue(slots(a, t.id).contains(9));
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtSnoozed).getVisibility());

        click(a, R.id.btnSnooze);
        // Item 5 of the snooze list opens the custom-hours dialog.
        pick(5);
        Dialog custom = dialog();
        EditText hours = custom.findViewById(R.id.inputHours);
        // Text that is not a number keeps the dialog open and shows the error.
        hours.setText("ساعتين");
        custom.findViewById(R.id.btnHoursApply).performClick();
        assertTrue(custom.isShowing());
        assertEquals(View.VISIBLE, custom.findViewById(R.id.txtHoursError).getVisibility());
        // Arabic-Indic digits with the Arabic decimal separator are accepted as 1.5 hours, so the
        // snooze ends 90 minutes after the start time.
        hours.setText("١٫٥");
        custom.findViewById(R.id.btnHoursApply).performClick();
        idle();
        assertFalse(custom.isShowing());
        until = repo().task(t.id).snoozeUntil;
        assertTrue(until >= before + 90 * 60_000L && until < before + 91 * 60_000L);
        assertEquals(Arrays.asList("snoozed", "snoozed"), history(t.id));
    }

    @Test
    public void quickActionsFromLongPress() {
        Task t = saved("شراء", System.currentTimeMillis() + 40 * HOUR, 0);
        TaskListActivity a = start(TaskListActivity.class, 0);
        LinearLayout list = a.findViewById(R.id.listContainer);
        // Child 1 is this task's row at this point.
        list.getChildAt(1).performLongClick();
        dialog().findViewById(R.id.actDuplicate).performClick();
        idle();
        List<Task> all = repo().tasksById();
        assertEquals(2, all.size());
        // tasksById lists in id order, so the copy is second. With a deadline 40 hours away it
        // gets all four alert slots.
        Task copy = all.get(1);
        assertEquals("شراء " + a.getString(R.string.duplicate_suffix), copy.title);
        assertEquals(Arrays.asList(0, 1, 2, 3), slots(a, copy.id));

        // The same position still belongs to the original task here, since the snooze and the done
        // actions both land on t.
        list.getChildAt(1).performLongClick();
        dialog().findViewById(R.id.actSnooze).performClick();
        idle();
        pick(0);
        assertTrue(repo().task(t.id).snoozeUntil > System.currentTimeMillis());

        list.getChildAt(1).performLongClick();
        dialog().findViewById(R.id.actDone).performClick();
        idle();
        assertTrue(repo().task(t.id).isDone());

        // Once t is done, child 1 is the copy, so this delete removes the copy and its alarms.
        list.getChildAt(1).performLongClick();
        dialog().findViewById(R.id.actDelete).performClick();
        idle();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(repo().task(copy.id));
        assertTrue(slots(a, copy.id).isEmpty());
        assertEquals(1, repo().allTasks().size());
    }

    @Test
    public void historyNewestFirstWithTypeColours() {
        // With no history at all, the empty state is shown.
        HistoryActivity empty = start(HistoryActivity.class, 0);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyState).getVisibility());

        Task t = saved("دفع الفاتورة", 0, 0);
        repo().log(t.id, t.title, "created", "");
        repo().log(t.id, t.title, "deleted", "");
        HistoryActivity a = start(HistoryActivity.class, 0);
        assertEquals(View.GONE, a.findViewById(R.id.emptyState).getVisibility());
        LinearLayout list = a.findViewById(R.id.historyContainer);
        // Two rows, newest first: the delete is on top, labelled and coloured red.
        assertEquals(2, list.getChildCount());
        TextView type = list.getChildAt(0).findViewById(R.id.hType);
        assertEquals(a.getString(R.string.h_deleted), type.getText().toString());
        assertEquals(ContextCompat.getColor(a, R.color.red), type.getCurrentTextColor());
        assertEquals("دفع الفاتورة", ((TextView) list.getChildAt(0).findViewById(R.id.hTitle)).getText().toString());
    }

    @Test
    public void settingsThemeLanguageDefaultsAndSystemRows() {
        SettingsActivity a = start(SettingsActivity.class, 0);
        assertEquals(a.getString(R.string.settings_version, "1.0.12"), text(a, R.id.txtVersion));
        // The dark theme is stored in Prefs and applied at once through AppCompat's default night
        // mode.
        click(a, R.id.themeDark);
        assertEquals(Prefs.THEME_DARK, Prefs.themeMode(app()));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        click(a, R.id.themeSystem);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        // Tapping the 24-hour default turns that default off.
        click(a, R.id.def24);
        assertFalse(Prefs.defAlert24(app()));
        // The notifications row opens the system's per-app notification settings.
        click(a, R.id.rowNotifications);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // Changing the language stores "en", restarts MainActivity with a cleared task stack and
        // finishes Settings.
        click(a, R.id.langEn);
        assertEquals("en", Prefs.language(app()));
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(a.isFinishing());
        // A fresh home screen now shows English text and a left-to-right layout.
        MainActivity home = start(MainActivity.class, 0);
        assertEquals("Home", text(home, R.id.navHomeText));
        assertEquals(View.LAYOUT_DIRECTION_LTR, home.getWindow().getDecorView().getLayoutDirection());
    }
}

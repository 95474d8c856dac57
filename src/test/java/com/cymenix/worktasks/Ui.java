/*
 * Static helpers shared by the Robolectric tests. Each call resolves the current application and
 * its Repo, so state follows the running test. click and pick idle the main looper after acting,
 * so callers see the work that the screens post. The alarm and history helpers read back what the
 * app scheduled and logged for a task.
 */
package com.cymenix.worktasks;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.cymenix.worktasks.data.HistoryEntry;
import com.cymenix.worktasks.data.Repo;
import com.cymenix.worktasks.data.Task;
import com.cymenix.worktasks.notify.AlarmReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: starting screens, reading views, alarms and history as the app leaves them. */
final class Ui {
    private Ui() {}

    static Context app() { return RuntimeEnvironment.getApplication(); }

    static Repo repo() { return Repo.get(app()); }

    static Task saved(String title, long deadline, int status) {
        // Inserts without logging history, and insertTask writes the new id back into t.
        Task t = AppStartTest.task(title, deadline, status);
        repo().insertTask(t);
        return t;
    }

    static <T extends Activity> T start(Class<T> cls, long taskId) {
        Intent i = new Intent(app(), cls);
        // A task id of 0 leaves out the extra, which is how the tests open AddEditActivity for a
        // new task.
        if (taskId > 0) i.putExtra("task_id", taskId);
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times 25 ms, then idles once more whether or not the condition held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static void click(Activity a, int id) { a.findViewById(id).performClick(); idle(); }

    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    /** Taps item {@code pos} of the latest list dialog. */
    static void pick(int pos) {
        // The latest dialog has to be an AppCompat AlertDialog with a list. The item's view is
        // built from the adapter so the click has a view to pass.
        ListView lv = ((androidx.appcompat.app.AlertDialog) dialog()).getListView();
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        idle();
    }

    /** Each context holds its own AlarmManager under Robolectric. */
    static ShadowAlarmManager alarms(Context c) {
        return shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alert slots of a task that have an alarm set. */
    static List<Integer> slots(Context c, long taskId) {
        List<Integer> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm al : alarms(c).getScheduledAlarms()) {
            Intent i = shadowOf(al.operation).getSavedIntent();
            // Alarms for other tasks are skipped, and a missing slot extra reads as -1.
            if (i.getLongExtra(AlarmReceiver.EXTRA_TASK_ID, -1) == taskId) out.add(i.getIntExtra(AlarmReceiver.EXTRA_SLOT, -1));
        }
        // Sorting lets tests compare slots as a fixed list whatever order the alarms were set in.
        java.util.Collections.sort(out);
        return out;
    }

    static List<String> history(long taskId) {
        List<String> out = new ArrayList<>();
        // Types come back in the order forTask returns them, which the screen tests read as newest
        // first.
        for (HistoryEntry e : repo().history().forTask(taskId)) out.add(e.type);
        return out;
    }
}

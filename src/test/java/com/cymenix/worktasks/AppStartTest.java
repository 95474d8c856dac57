/*
 * Robolectric test of the app start. It seeds two pairs of identical tasks, reruns App.onCreate
 * with the cleanup marker removed, and then checks the night mode, that only the open duplicate
 * was deleted, the counts on the home screen, the cleanup report dialog and the launches from the
 * nav bar.
 */
package com.cymenix.worktasks;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import com.cymenix.worktasks.data.Repo;
import com.cymenix.worktasks.data.Task;
import com.cymenix.worktasks.ui.AddEditActivity;
import com.cymenix.worktasks.ui.MainActivity;
import com.cymenix.worktasks.ui.TaskListActivity;
import com.cymenix.worktasks.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.cymenix.worktasks.Ui.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 3: the start, the home screen and the nav bar. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Builds an unsaved task with just a title, a deadline and a status code; the other fields
     * keep their defaults.
     */
    static Task task(String title, long deadline, int status) {
        Task t = new Task();
        t.title = title;
        t.deadlineAt = deadline;
        t.status = status;
        return t;
    }

    @Test
    public void startCleansDuplicatesAndHomeShowsCountsAndNav() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("alerts"));
        // Two hours ahead, which makes the open task upcoming and the nearest.
        long soon = System.currentTimeMillis() + 2 * 3600_000L;
        Repo repo = Repo.get(app);
        // First pair: two identical open tasks (status 0).
        repo.insertTask(task("اجتماع", soon, 0));
        repo.insertTask(task("اجتماع", soon, 0));
        // Second pair: two identical tasks with status 2, which the home screen counts as done.
        repo.insertTask(task("تقرير", soon - 1000, 2));
        repo.insertTask(task("تقرير", soon - 1000, 2));
        Prefs.setThemeMode(app, Prefs.THEME_DARK);
        // As after an update from a version without the cleanup: the start runs it once.
        app.getSharedPreferences("nwt", Context.MODE_PRIVATE).edit().remove("dedupe_v1").commit();
        // Same Application object, so Repo.get keeps returning the repo that holds the four tasks.
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Four inserted, one removed: of the duplicates only the open copy goes, the done pair
        // stays.
        assertEquals(3, repo.allTasks().size());
        assertTrue(Prefs.dedupeReportPending(app));
        assertEquals(1, Prefs.dedupeRemoved(app));

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Totals after the cleanup: 3 tasks, 2 of them done, and 1 upcoming, the remaining open
        // task.
        assertEquals("3", text(a, R.id.statTotal));
        assertEquals("2", text(a, R.id.statDone));
        assertEquals("1", text(a, R.id.statUpcoming));
        assertEquals("اجتماع", text(a, R.id.nearestTitle));
        // The nearest card adds the time left to the deadline, here two hours.
        assertTrue(text(a, R.id.nearestWhen).contains("بعد 2 س"));
        assertTrue(text(a, R.id.txtProgressCaption).contains("منجز"));

        // The latest dialog is the cleanup report that MainActivity opened in onCreate.
        androidx.appcompat.app.AlertDialog dlg = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        dlg.dismiss();
        // Running the main looper lets the dismiss listener clear the pending flag.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Prefs.dedupeReportPending(app));

        // Starting from home, the click only starts the task list; home stays.
        a.findViewById(R.id.navTasks).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TaskListActivity.class.getName(), next.getComponent().getClassName());
        a.findViewById(R.id.navMic).performClick();
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(AddEditActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(AddEditActivity.EXTRA_START_VOICE, false));
        // The night mode is process-wide: set it back, so that later tests' starts recreate nothing.
        App.applyTheme(Prefs.THEME_SYSTEM);
    }
}

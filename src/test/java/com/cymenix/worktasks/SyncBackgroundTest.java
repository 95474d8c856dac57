/*
 * Sets the sync URL to a local feed serving newline-delimited JSON, then checks what
 * SyncScheduler.ensure registers: a unique periodic WorkManager job and a repeating alarm tick. It
 * runs SyncWorker directly, fires the tick and waits for a second task to be imported, then clears
 * the URL and checks that ensure cancels the job and removes the alarm. WorkManager's statics are
 * reset first so the instance is built for this test's application.
 */
package com.cymenix.worktasks;


import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.cymenix.worktasks.sync.SyncScheduler;
import com.cymenix.worktasks.sync.SyncWorker;
import com.cymenix.worktasks.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;

import static com.cymenix.worktasks.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The background half of job 15: the periodic SyncWorker and the 5-minute tick. */
@RunWith(RobolectricTestRunner.class)
public class SyncBackgroundTest {

    /** WorkManager keeps one instance per process; this test's Application gets its own. */
    private static void resetWorkManager() throws Exception {
        // Nulling both static instance fields makes the next getInstance build a new WorkManager.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field f = WorkManagerImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private static ShadowAlarmManager.ScheduledAlarm tick() {
        for (ShadowAlarmManager.ScheduledAlarm al : alarms(app()).getScheduledAlarms()) {
            // The tick is the alarm whose pending intent carries ACTION_TICK; with none, the
            // result is null.
            if (SyncScheduler.ACTION_TICK.equals(shadowOf(al.operation).getSavedIntent().getAction())) return al;
        }
        return null;
    }

    private static WorkInfo.State periodic() throws Exception {
        // State of the first work item under the periodic job's unique name.
        return WorkManager.getInstance(app()).getWorkInfosForUniqueWork("nwt-sync-periodic").get().get(0).getState();
    }

    @Test
    public void ensureRegistersWorkerAndTickThatRunTheSyncAndTearsThemDown() throws Exception {
        resetWorkManager();
        try (LocalServer feed = new LocalServer()) {
            feed.body = "{\"id\":\"a1\",\"title\":\"جرد المخزن\",\"dueAt\":\"2030-01-02T10:00\"}\n";
            Prefs.setSyncUrl(app(), feed.url("/tasks"));
            SyncScheduler.ensure(app());
            assertFalse(periodic().isFinished());
            ShadowAlarmManager.ScheduledAlarm tick = tick();
            assertEquals(SyncScheduler.INTERVAL_MINUTES * 60_000L, tick.interval);

            // The executor Runnable::run runs work on the calling thread. Run attempt 1 and
            // generation 0 describe a first run.
            WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                    new WorkerParameters.RuntimeExtras(), 1, 0, Runnable::run, null, null, null, null);
            assertEquals(ListenableWorker.Result.success(), new SyncWorker(app(), params).doWork());
            assertEquals("ok", Prefs.lastSyncStatus(app()));
            assertEquals("جرد المخزن", repo().allTasks().get(0).title);

            // A second line is appended so the tick's sync has something new to import.
            feed.body += "{\"id\":\"a2\",\"title\":\"تحديث الأسعار\",\"dueAt\":\"2030-01-03T10:00\"}\n";
            alarms(app()).fireAlarm(tick);
            // The tick's sync runs in the background and posts back, so the loop idles and sleeps
            // up to 100 times 50 ms until the second task appears.
            for (int i = 0; i < 100 && repo().allTasks().size() < 2; i++) {
                idle();
                Thread.sleep(50);
            }
            assertEquals(2, repo().allTasks().size());
            assertTrue(Prefs.lastSyncAt(app()) > 0);
        }
        // An empty URL makes ensure tear down both the job and the tick.
        Prefs.setSyncUrl(app(), "");
        SyncScheduler.ensure(app());
        assertEquals(WorkInfo.State.CANCELLED, periodic());
        assertNull(tick());
    }
}

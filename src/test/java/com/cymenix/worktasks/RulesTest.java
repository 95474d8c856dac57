/*
 * Checks the repository and summary rules under Robolectric: the ledger that maps sync ids to task
 * ids, write-back of the new id on insert, cleanup of duplicate open tasks, and the counts,
 * percent and nearest task that Stats derives from a task list. Each test gets its Repo from the
 * Robolectric application rather than building one itself.
 */
package com.cymenix.worktasks;

import com.cymenix.worktasks.data.Repo;
import com.cymenix.worktasks.data.Task;
import com.cymenix.worktasks.sync.Duplicates;
import com.cymenix.worktasks.util.Stats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static com.cymenix.worktasks.AppStartTest.task;
import static org.junit.Assert.*;

/** The rules that the start and the home screen rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void syncLedgerLinksAndRelinks() {
        Repo repo = Repo.get(RuntimeEnvironment.getApplication());
        // An unknown sync id reads as not imported and maps to task id 0.
        assertFalse(repo.wasImported("m1"));
        assertEquals(0, repo.taskIdForSyncId("m1"));
        repo.markImported("m1", 7);
        assertTrue(repo.wasImported("m1"));
        assertEquals(7, repo.taskIdForSyncId("m1"));
        // linkSyncId re-points an id that is already recorded, and on an unseen id such as m2 it
        // also marks that id as imported.
        repo.linkSyncId("m1", 9);
        assertEquals(9, repo.taskIdForSyncId("m1"));
        repo.linkSyncId("m2", 4);
        assertTrue(repo.wasImported("m2"));
        assertEquals(4, repo.taskIdForSyncId("m2"));
    }

    @Test
    public void insertStoresIdAndDuplicateCleanupKeepsFirstAndDone() {
        Repo repo = Repo.get(RuntimeEnvironment.getApplication());
        Task first = task("A", 1000, 0);
        long id = repo.insertTask(first);
        assertEquals(id, first.id);
        repo.insertTask(task("A", 1000, 0));
        repo.insertTask(task("A", 2000, 0));
        repo.insertTask(task("B", 1000, 2));
        repo.insertTask(task("B", 1000, 2));
        repo.insertTask(task("", 1000, 0));
        repo.insertTask(task("", 1000, 0));
        // Of the seven rows, only the second is listed: the third has another deadline, the B pair
        // has status 2 and the two empty titles are not flagged. The expected id first.id + 1
        // relies on inserts taking consecutive ids.
        List<Long> ids = Duplicates.redundantIds(repo.tasksById());
        assertEquals(Arrays.asList(first.id + 1), ids);
        assertEquals(1, repo.removeDuplicateOpenTasks(ids));
        // Six of seven rows remain, and four are open: both A rows left and both empty titles,
        // since the status 2 B pair is not open.
        assertEquals(6, repo.allTasks().size());
        assertEquals(4, repo.tasks().open().size());
        assertNotNull(repo.task(first.id));
        // first.id + 3 is the first B row, which has status 2.
        Task done = repo.task(first.id + 1 + 2);
        // The status 2 row and the unknown id 999 are both left alone, so nothing is removed.
        assertEquals(0, repo.removeDuplicateOpenTasks(Arrays.asList(done.id, 999L)));
    }

    @Test
    public void statsBucketsPercentAndNearest() {
        long now = System.currentTimeMillis();
        // late is status 1 but past due, so it counts as overdue rather than in progress. near and
        // the deadline-less none make the two upcoming, and 1 done of 5 gives 20 percent.
        Task late = task("late", now - 60_000, 1);
        Task progress = task("progress", now + 7200_000, 1);
        Task near = task("near", now + 3600_000, 0);
        Task none = task("none", 0, 0);
        Task done = task("done", now + 60_000, 2);
        Stats s = Stats.of(Arrays.asList(late, progress, near, none, done));
        assertEquals(5, s.total);
        assertEquals(1, s.done);
        assertEquals(1, s.overdue);
        assertEquals(1, s.inProgress);
        assertEquals(2, s.upcoming);
        assertEquals(20, s.percent);
        // nearest is near at one hour ahead rather than progress at two hours; done, one minute
        // ahead, is not chosen.
        assertSame(near, s.nearest);
        assertEquals(s.open, s.checkSum());
        // With one past deadline and one without a deadline, there is no nearest task.
        assertNull(Stats.of(Arrays.asList(late, none)).nearest);
        // An empty list gives 0 percent.
        assertEquals(0, Stats.of(Arrays.asList()).percent);
    }
}

/*
 * Plain JUnit checks, without Robolectric, of the sync rules: how SyncPayload reads bodies and
 * rows, how SyncSource rewrites and compares feed URLs, how ImportPlan picks rows, deletions and a
 * decision, and how TaskMerge plans and applies changes to a local task. Rows are built from JSON
 * strings through SyncPayload.parse, and the merge tests chain one local Task through several
 * plans.
 */
package com.cymenix.worktasks;

import com.cymenix.worktasks.data.Task;
import com.cymenix.worktasks.sync.ImportPlan;
import com.cymenix.worktasks.sync.SyncPayload;
import com.cymenix.worktasks.sync.SyncSource;
import com.cymenix.worktasks.sync.TaskMerge;

import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.*;

/** The rules that the sync rests on: the payload, the source URL, the import plan and the merge. */
public class SyncRulesTest {

    private static String envelope(String id, String payload) throws Exception {
        // Wraps a payload string as a "message" event line with the given message id.
        return new JSONObject().put("id", id).put("event", "message").put("message", payload).toString();
    }

    private static SyncPayload.Incoming row(String json) {
        List<SyncPayload.Incoming> tasks = SyncPayload.parse(json).tasks;
        // Returns null when the row was rejected.
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    @Test
    public void parseBodyReadsEnvelopesNewestFirstAndCarriesDeletes() throws Exception {
        // The body mixes CRLF and LF line ends, a message that is not a payload, a keepalive, a
        // raw task line and two message deletes.
        String body = envelope("m1", "[{\"id\":\"a\",\"title\":\"أ\"},{\"id\":\"b\",\"title\":\"ب\"}]") + "\r\n"
                + envelope("m2", "hello, not a payload") + "\n"
                + "{\"event\":\"keepalive\"}\n"
                + "{\"id\":\"c\",\"title\":\"raw line\"}\n"
                + "{\"id\":\"x\",\"event\":\"message_delete\",\"sequence_id\":\"m1\"}\n"
                + "{\"id\":\"y\",\"event\":\"message_delete\",\"sequence_id\":\"all\"}\n";
        SyncPayload.Parsed p = SyncPayload.parseBody(body);
        // Three tasks come out: raw c, and a and b from m1. Newest first puts the later raw line
        // first, and rows from an envelope carry its message id.
        assertEquals(3, p.tasks.size());
        assertEquals("c", p.tasks.get(0).id);
        assertEquals("m1", p.tasks.get(1).messageId);
        // Deleting m1 yields the message id and its task ids a and b, while the "all" delete adds
        // nothing.
        assertEquals(Arrays.asList("m1", "a", "b"), p.deleted);
    }

    @Test
    public void rowsAreSkippedWhenUnusable() {
        SyncPayload.Parsed p = SyncPayload.parse("[{\"id\":\"a\",\"op\":\"explode\",\"title\":\"x\"},"
                + "{\"title\":\"no id\"},{\"id\":\"b\"},{\"id\":\"c\",\"op\":\"snooze\"},7,"
                + "{\"id\":\"d\",\"op\":\"Completed\"},{\"id\":\"e\",\"op\":\"postpone\",\"snoozeMinutes\":15}]");
        // Five skipped: the unknown op, the row with no id, the id-only row b, the snooze with no
        // minutes and the bare number 7. "Completed" maps to the done op with status 2, and
        // "postpone" with minutes carries a snooze.
        assertEquals(5, p.skipped);
        assertEquals(2, p.tasks.size());
        assertEquals(SyncPayload.OP_DONE, p.tasks.get(0).op);
        assertEquals(2, p.tasks.get(0).status);
        assertTrue(p.tasks.get(1).hasSnooze);
        assertNull(SyncPayload.normalizeOp("explode"));
        // Text that is not JSON gives no tasks.
        assertEquals(0, SyncPayload.parse("not json").tasks.size());
    }

    @Test
    public void fieldsAlertsAndDueTimes() throws Exception {
        // "high" maps to priority 2 and "doing" to status 1. The alerts list turns on only the
        // named alerts.
        SyncPayload.Incoming in = row("{\"id\":\"a\",\"priority\":\"high\",\"status\":\"doing\",\"alerts\":[\"24h\",\"on-time\"]}");
        assertEquals(2, in.priority);
        assertEquals(1, in.status);
        assertTrue(in.alert24h && !in.alert3h && !in.alert30m && in.alertAt);
        in = row("{\"id\":\"a\",\"alerts\":\"none\"}");
        assertTrue(in.hasAlerts && !in.alert24h && !in.alertAt);
        in = row("{\"id\":\"a\",\"title\":\"t\",\"alerts\":[\"bogus\"]}");
        assertFalse(in.hasAlerts);
        assertTrue(in.alert24h);
        in = row("{\"id\":\"a\",\"alerts\":3}");
        assertTrue(in.alert3h && !in.alert24h);

        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A Z suffix is read as UTC, a time with no zone in the default time zone, and a digit
        // string as epoch milliseconds.
        assertEquals(utc.parse("2030-01-02 10:00").getTime(), row("{\"id\":\"a\",\"dueAt\":\"2030-01-02T10:00:00Z\"}").dueAt);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2030-01-02 10:30").getTime(),
                row("{\"id\":\"a\",\"dueAt\":\"2030-01-02 10:30\"}").dueAt);
        assertEquals(1893456000000L, row("{\"id\":\"a\",\"dueAt\":\"1893456000000\"}").dueAt);
        // An impossible month rejects the whole row.
        assertNull(row("{\"id\":\"a\",\"dueAt\":\"2030-13-02\"}"));
    }

    @Test
    public void sourceUrlsPollAndCompareByTopic() {
        // The poll URL is trimmed, and the raw or sse endpoint with its query and trailing slashes
        // becomes json?poll=1&since=all. The local URL only loses its trailing slashes, and blank
        // input gives "".
        assertEquals("https://ntfy.sh/work/json?poll=1&since=all", SyncSource.pollUrl(" https://ntfy.sh/work/raw?x=1/ "));
        assertEquals("https://ntfy.example.org/work/json?poll=1&since=all", SyncSource.pollUrl("https://ntfy.example.org/work/sse"));
        assertEquals("http://127.0.0.1:8080/work?a=1", SyncSource.pollUrl("http://127.0.0.1:8080/work?a=1//"));
        assertEquals("", SyncSource.pollUrl("  "));
        // Topics match across host and path case, a json suffix, a query and a trailing slash. The
        // sse form does not match the bare topic, and blanks never match.
        assertTrue(SyncSource.sameTopic("https://NTFY.sh/Work/json?since=1", "https://ntfy.sh/work/"));
        assertFalse(SyncSource.sameTopic("https://ntfy.sh/work/sse", "https://ntfy.sh/work"));
        assertFalse(SyncSource.sameTopic("", " "));
    }

    @Test
    public void importPlanPicksRowsDeletionsAndDecisions() {
        SyncPayload.Parsed p = SyncPayload.parse("[{\"id\":\"a\",\"title\":\"new\"},{\"id\":\"a\",\"title\":\"old\"},"
                + "{\"id\":\"b\",\"title\":\"gone\"},{\"id\":\"c\",\"op\":\"delete\"},{\"id\":\"c\",\"op\":\"remove\"}]");
        // Only the first row per id is acted on, which is "new" for a. b is dropped by the
        // predicate, and c's delete rows are not actions.
        List<SyncPayload.Incoming> act = ImportPlan.actions(p, id -> id.equals("b"));
        assertEquals(1, act.size());
        assertEquals("new", act.get(0).title);
        // c appears once even though two delete ops name it.
        assertEquals(Collections.singletonList("c"), ImportPlan.deletes(p));
        p.deleted.addAll(Arrays.asList("m", "a", "m"));
        // deletions keeps the ids that pass the predicate, with "m" only once; a null predicate
        // gives none.
        assertEquals(Collections.singletonList("m"), ImportPlan.deletions(p, id -> id.equals("m")));
        assertTrue(ImportPlan.deletions(p, null).isEmpty());

        // Creating needs a non-blank title plus either a due time or snooze minutes.
        assertTrue(ImportPlan.canCreate(row("{\"id\":\"a\",\"title\":\"t\",\"dueAt\":1893456000000}")));
        assertTrue(ImportPlan.canCreate(row("{\"id\":\"a\",\"title\":\"t\",\"snoozeMinutes\":5}")));
        assertFalse(ImportPlan.canCreate(row("{\"id\":\"a\",\"title\":\"t\"}")));
        assertFalse(ImportPlan.canCreate(row("{\"id\":\"a\",\"title\":\" \",\"dueAt\":1893456000000}")));
        // The first flag alone gives UPDATE. Otherwise the third gives ADOPT, the fourth without
        // the second gives CREATE, and the remaining rows give SKIP.
        assertEquals(ImportPlan.UPDATE, ImportPlan.decide(true, true, true, false));
        assertEquals(ImportPlan.ADOPT, ImportPlan.decide(false, true, true, false));
        assertEquals(ImportPlan.SKIP, ImportPlan.decide(false, true, false, true));
        assertEquals(ImportPlan.ADOPT, ImportPlan.decide(false, false, true, false));
        assertEquals(ImportPlan.CREATE, ImportPlan.decide(false, false, false, true));
        assertEquals(ImportPlan.SKIP, ImportPlan.decide(false, false, false, false));
    }

    @Test
    public void mergeChangesOnlyWhatDiffersAndDecidesAlarms() {
        // The local task has deadline 5000 and status 0.
        Task local = AppStartTest.task("t", 5000, 0);
        // Values equal to the local ones plan no change.
        TaskMerge.Plan same = TaskMerge.plan(local, row("{\"id\":\"a\",\"title\":\"t\",\"notes\":\"\",\"dueAt\":5000}"));
        assertFalse(same.change.any());

        // Done cancels the alarms and logs done without rescheduling; applying it moves the
        // deadline to 9000 and stamps completedAt.
        TaskMerge.Plan done = TaskMerge.plan(local, row("{\"id\":\"a\",\"op\":\"done\",\"dueAt\":9000}"));
        assertTrue(done.effect.cancelAlarms && done.effect.logDone && !done.effect.rescheduleAlarms);
        TaskMerge.apply(local, row("{\"id\":\"a\",\"op\":\"done\",\"dueAt\":9000}"), done.change);
        assertEquals(9000, local.deadlineAt);
        assertTrue(local.isDone() && local.completedAt > 0);

        // Reopening clears completedAt, and alerts "at" leaves only the on-time alert on, so the
        // alarms are rescheduled.
        SyncPayload.Incoming reopen = row("{\"id\":\"a\",\"op\":\"reopen\",\"alerts\":\"at\"}");
        TaskMerge.Plan p = TaskMerge.plan(local, reopen);
        assertTrue(p.effect.logReopened && p.effect.rescheduleAlarms && p.change.alerts);
        TaskMerge.apply(local, reopen, p.change);
        assertEquals(0, local.completedAt);
        assertTrue(!local.alert24h && local.alertAt);

        SyncPayload.Incoming snooze = row("{\"id\":\"a\",\"op\":\"snooze\",\"snoozeMinutes\":15}");
        // The due time becomes the base plus the minutes: 1,000,000 + 15 × 60,000 = 1,900,000 ms.
        TaskMerge.withSnooze(snooze, 1_000_000L);
        assertEquals(1_900_000L, snooze.dueAt);
        assertTrue(TaskMerge.plan(local, snooze).effect.rescheduleAlarms);
    }
}

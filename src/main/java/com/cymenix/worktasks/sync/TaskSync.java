/*
 * Fetches a task list over HTTP GET from the configured sync URL, records and removes deleted
 * tasks, and then handles each remaining incoming task. ImportPlan decides whether each one is
 * skipped, created, adopted from an existing task with the same title and deadline, or merged into
 * its linked task. Runs are serialized under one process-wide lock. Every outcome except an unset
 * URL is stored in Prefs through finish. Any Throwable becomes a failed status whose detail is the
 * exception class name, and the connection is disconnected in finally.
 */
package com.cymenix.worktasks.sync;

import android.content.Context;

import com.cymenix.worktasks.data.Repo;
import com.cymenix.worktasks.data.Task;
import com.cymenix.worktasks.notify.AlarmScheduler;
import com.cymenix.worktasks.notify.NotificationHelper;
import com.cymenix.worktasks.util.Prefs;
import com.cymenix.worktasks.util.TimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** Pulls the remote task list and reconciles it with the local tasks. */
public class TaskSync {
    public static final String STATUS_OK = "ok";
    public static final String STATUS_FAILED = "failed";
    public static final String STATUS_OFF = "off";

    /** Serializes sync runs within the process. */
    private static final Object LOCK = new Object();

    /**
     * imported counts created tasks and updated counts merged tasks; status stays "off" until a
     * run sets it.
     */
    public static class Result {
        public int imported;
        public int updated;
        public int removed;
        public int skipped;
        public String status = STATUS_OFF;
        public String detail = "";
    }

    /** Runs one sync, blocking, and returns a summary. */
    public static Result run(Context context) {
        // The lock only serializes callers within this process.
        synchronized (LOCK) {
            return runLocked(context);
        }
    }

    private static Result runLocked(Context ctx) {
        Result r = new Result();
        String url = SyncSource.pollUrl(Prefs.syncUrl(ctx));
        // With no URL the method returns before finish, so the last-sync values in Prefs are left
        // as they were.
        if (url == null || url.trim().isEmpty()) {
            r.status = STATUS_OFF;
            return r;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url.trim()).openConnection();
            // A connect or read timeout throws and lands in the catch block as a failed run.
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Cache-Control", "no-cache");

            int code = conn.getResponseCode();
            // Any non-2xx code, for example 503, gives detail "HTTP 503" and zero counts.
            if (code < 200 || code > 299) {
                r.detail = "HTTP " + code;
                return finish(ctx, r, STATUS_FAILED, 0, 0, 0, 0);
            }

            SyncPayload.Parsed parsed = SyncPayload.parseBody(read(conn.getInputStream()));
            final Repo repo = Repo.get(ctx);

            // record deleted sync ids in preferences.
            for (String syncId : parsed.deleted) {
                Prefs.markDeleted(ctx, syncId);
            }

            // remove local copies of deleted imported tasks.
            int removed = 0;
            // Two deletion passes run here: one over ids filtered by repo.wasImported, and one
            // over ImportPlan.deletes, whose ids are also marked deleted in Prefs.
            for (String deleteId : ImportPlan.deletions(parsed, repo::wasImported)) {
                if (deleteImported(ctx, repo, deleteId)) {
                    removed++;
                }
            }
            for (String syncId : ImportPlan.deletes(parsed)) {
                Prefs.markDeleted(ctx, syncId);
                if (deleteImported(ctx, repo, syncId)) {
                    removed++;
                }
            }

            // An empty list with nothing skipped ends the run as ok, reporting only the removed
            // count.
            if (parsed.tasks.isEmpty() && parsed.skipped == 0) {
                return finish(ctx, r, STATUS_OK, 0, 0, removed, 0);
            }

            int skipped = parsed.skipped;
            // The same time base applies to every snooze in this run.
            long now = System.currentTimeMillis();
            int created = 0;
            int merged = 0;
            // The predicate reads the deleted marks in Prefs, including those written earlier in
            // this run.
            for (SyncPayload.Incoming in : ImportPlan.actions(parsed, syncId -> Prefs.isDeleted(ctx, syncId))) {
                // a snooze sets the deadline first.
                TaskMerge.withSnooze(in, now);

                Task local = null;
                long localId = repo.taskIdForSyncId(in.id);
                // A positive id means the sync id is already linked to a stored task.
                if (localId > 0) {
                    local = repo.task(localId);
                }
                boolean wasImported = repo.wasImported(in.id);
                // The title lookup runs only when no linked task exists, and it uses dueAt after
                // any snooze has been applied.
                Task sameTitle = local == null ? repo.sameTask(in.title, in.dueAt) : null;
                // ADOPT links a matching task and then merges into it, as UPDATE does.
                int decision = ImportPlan.decide(local != null, wasImported, sameTitle != null, ImportPlan.canCreate(in));
                if (decision == ImportPlan.SKIP) {
                    skipped++;
                    continue;
                }
                // Linking both the sync id and the message id lets later runs find this task
                // through taskIdForSyncId.
                if (decision == ImportPlan.ADOPT) {
                    local = sameTitle;
                    repo.linkSyncId(in.id, local.id);
                    if (in.messageId != null && !in.messageId.isEmpty()) {
                        repo.linkSyncId(in.messageId, local.id);
                    }
                }

                if (decision == ImportPlan.CREATE) {
                    Task task = in.toTask(now);
                    long newId = repo.insertTask(task);
                    repo.markImported(in.id, newId);
                    if (in.messageId != null && !in.messageId.isEmpty()) {
                        repo.markImported(in.messageId, newId);
                    }
                    repo.log(newId, task.title, "created", TimeUtil.deadlineLabel(task.deadlineAt, ctx));
                    // Alarms are scheduled only for open tasks whose deadline is still in the
                    // future at this moment.
                    if (task.status != Task.STATUS_DONE && task.deadlineAt > System.currentTimeMillis()) {
                        AlarmScheduler.schedule(ctx, task);
                    }
                    created++;
                    continue;
                }

                TaskMerge.Plan plan = TaskMerge.plan(local, in);
                // With no differing field there is no write, no updatedAt change, no log and no
                // merge count.
                if (!plan.change.any()) {
                    continue;
                }
                TaskMerge.apply(local, in, plan.change);
                local.updatedAt = System.currentTimeMillis();
                repo.updateTask(local);
                if (plan.effect.cancelAlarms) {
                    AlarmScheduler.cancelAll(ctx, local.id);
                    NotificationHelper.cancelAll(ctx, local.id);
                }
                if (plan.effect.rescheduleAlarms) {
                    AlarmScheduler.schedule(ctx, local);
                }
                // Label precedence is done, then reopened, then snoozed, then updated.
                String action = plan.effect.logDone ? "done" : plan.effect.logReopened ? "reopened" : in.hasSnooze ? "snoozed" : "updated";
                repo.log(local.id, local.title, action, "");
                merged++;
            }
            return finish(ctx, r, STATUS_OK, created, skipped, removed, merged);
        } catch (Throwable t) {
            r.detail = t.getClass().getSimpleName();
            return finish(ctx, r, STATUS_FAILED, 0, 0, 0, 0);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns false when the sync id has no positive task id or the task is not found. Otherwise
     * it cancels alarms and notifications, logs using the title, and deletes the task.
     */
    private static boolean deleteImported(Context ctx, Repo repo, String syncId) {
        long id = repo.taskIdForSyncId(syncId);
        if (id <= 0) {
            return false;
        }
        Task task = repo.task(id);
        if (task == null) {
            return false;
        }
        AlarmScheduler.cancelAll(ctx, task.id);
        NotificationHelper.cancelAll(ctx, task.id);
        repo.log(task.id, task.title, "deleted", "");
        repo.tasks().delete(task);
        return true;
    }

    /**
     * Call sites pass created, skipped, removed and merged in that order; only status, imported
     * and skipped go to setLastSync.
     */
    private static Result finish(Context ctx, Result r, String status, int imported, int skipped, int removed, int updated) {
        r.status = status;
        r.imported = imported;
        r.skipped = skipped;
        r.removed = removed;
        r.updated = updated;
        Prefs.setLastSync(ctx, System.currentTimeMillis(), status, imported, skipped);
        Prefs.setLastSyncDetail(ctx, r.detail);
        return r;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        // Reads until read returns zero or less (minus one at end of stream). Decoding the whole
        // buffer at once keeps multibyte UTF-8 characters intact across chunk boundaries.
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        in.close();
        return new String(buf.toByteArray(), "UTF-8");
    }

    /** True when the list grew between the two snapshots. */
    public static boolean importedAnything(List<Task> before, List<Task> after) {
        // Compares sizes only: a null list, or the same count with different tasks, gives false.
        return after != null && before != null && after.size() > before.size();
    }
}

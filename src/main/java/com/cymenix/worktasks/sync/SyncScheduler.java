package com.cymenix.worktasks.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.cymenix.worktasks.util.Prefs;

import java.util.concurrent.TimeUnit;

/**
 * Runs the sync while the app is CLOSED.
 * <ul>
 *   <li><b>Repeating tick</b>: inexact repeating alarm every 5min, delivered to {@link SyncReceiver}.</li>
 *   <li><b>Periodic worker</b>: {@link #ensure} also keeps a 15-minute {@link SyncWorker} registered.</li>
 *   <li><b>Instant</b>: {@link #now} and {@link #force} enqueue a one-shot {@link SyncWorker}.</li>
 * </ul>
 * Every call is gated on a configured source; {@link #now} is also throttled.
 */
public class SyncScheduler {

    public static final String ACTION_TICK = "com.cymenix.worktasks.SYNC_TICK";
    /** The repeat cadence of the background-receiver tick. */
    public static final int INTERVAL_MINUTES = 5;
    private static final String PERIODIC = "nwt-sync-periodic";
    private static final String ONCE = "nwt-sync-once";
    /**
     * The request code is fixed: cancelTick must build the same PendingIntent as scheduleTick for
     * cancel to match it.
     */
    private static final int ALARM_REQUEST = 4711;
    /** Minimum gap between the last sync and an instant fetch from {@link #now}. */
    private static final long OPEN_THROTTLE_MS = 90_000L;

    /** (Re)register the periodic worker and the tick, or tear them down when no source is configured. */
    public static void ensure(Context c) {
        try {
            WorkManager wm = WorkManager.getInstance(c);
            // Teardown cancels only the periodic worker and the tick; an already enqueued one-shot
            // still runs.
            if (Prefs.syncUrl(c).isEmpty()) {
                wm.cancelUniqueWork(PERIODIC);
                cancelTick(c);
                return;
            }
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build();
            // 15 minutes is the shortest period WorkManager allows.
            PeriodicWorkRequest per = new PeriodicWorkRequest.Builder(SyncWorker.class, 15, TimeUnit.MINUTES)
                    .setConstraints(constraints).build();
            // KEEP means calling ensure again does not restart the existing period.
            wm.enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, per); // keep: idempotent
        } catch (Throwable ignored) { }
        // This sits outside the try, so a WorkManager failure still leaves the tick set.
        scheduleTick(c);
    }

    /** Start the repeating background-receiver tick (every {@link #INTERVAL_MINUTES}). */
    public static void scheduleTick(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // 5 × 60,000 = 300,000 ms. The first tick comes one interval from now.
        long interval = INTERVAL_MINUTES * 60_000L;
        // ELAPSED_REALTIME does not wake the device. Registering the same PendingIntent again
        // replaces the earlier alarm.
        try {
            // Inexact: no exact-alarm permission is needed, so ticks may drift.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + interval, interval, tick(c));
        } catch (Throwable ignored) { }
    }

    public static void cancelTick(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        try { am.cancel(tick(c)); } catch (Throwable ignored) { }
    }

    private static PendingIntent tick(Context c) {
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        return PendingIntent.getBroadcast(c, ALARM_REQUEST,
                new Intent(c, SyncReceiver.class).setAction(ACTION_TICK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Enqueue an immediate fetch (on a connected network), unless the last sync ran less than
     * {@link #OPEN_THROTTLE_MS} ago.
     */
    public static void now(Context c) {
        if (Prefs.syncUrl(c).isEmpty()) return;
        long last = Prefs.lastSyncAt(c);
        // For example, with the last sync 60 s ago, 60,000 < 90,000 and nothing is enqueued.
        if (System.currentTimeMillis() - last < OPEN_THROTTLE_MS) return; // throttle a tap-spammed open
        try {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build();
            OneTimeWorkRequest once = new OneTimeWorkRequest.Builder(SyncWorker.class)
                    .setConstraints(constraints).build();
            // REPLACE collapses repeated requests into a single pending one-shot.
            WorkManager.getInstance(c).enqueueUniqueWork(ONCE, ExistingWorkPolicy.REPLACE, once);
        } catch (Throwable ignored) { }
    }

    /** Like {@link #now}, but enqueues unconditionally: no throttle and no network constraint. */
    public static void force(Context c) {
        if (Prefs.syncUrl(c).isEmpty()) return;
        try {
            // With no constraints, the request is enqueued even without a network.
            OneTimeWorkRequest once = new OneTimeWorkRequest.Builder(SyncWorker.class).build();
            WorkManager.getInstance(c).enqueueUniqueWork(ONCE, ExistingWorkPolicy.REPLACE, once);
        } catch (Throwable ignored) { }
    }
}

package com.cymenix.worktasks.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cymenix.worktasks.util.Prefs;

/**
 * Fires on the repeating tick alarm and runs one sync pass (see {@link TaskSync#run}) on a background thread
 * under {@link #goAsync()}. Any throwable from the pass is swallowed so the result is always finished.
 */
public class SyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // This returns before goAsync, so no pending result is left open.
        if (Prefs.syncUrl(context).isEmpty()) return; // nothing to poll
        final PendingResult pending = goAsync();
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            try { TaskSync.run(app); } catch (Throwable ignored) { }
            // Kept in its own try so finish runs even when the pass throws.
            try { pending.finish(); } catch (Throwable ignored) { }
        }, "nwt-sync-tick").start();
    }
}

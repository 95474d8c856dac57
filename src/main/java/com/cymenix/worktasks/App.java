package com.cymenix.worktasks;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.Configuration;

import com.cymenix.worktasks.data.Repo;
import com.cymenix.worktasks.data.Task;
import com.cymenix.worktasks.notify.AlarmScheduler;
import com.cymenix.worktasks.notify.NotificationHelper;
import com.cymenix.worktasks.sync.Duplicates;
import com.cymenix.worktasks.sync.SyncScheduler;
import com.cymenix.worktasks.util.Prefs;

import java.util.List;

/**
 * Process-wide startup that sets up notification channels, the theme and sync scheduling, then
 * runs the one-time duplicate cleanup.
 */
public class App extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationHelper.ensureChannels(this);
        // Set here, before any activity is created, so the first screen already opens in the saved
        // mode.
        applyTheme(Prefs.themeMode(this));
        SyncScheduler.ensure(this);
        cleanUpDuplicates();
    }

    /**
     * One-time duplicate cleanup. The redundant open copies lose their pending
     * alarms and notifications and are then removed; if anything was removed, a
     * report is stored in {@link Prefs}.
     */
    private void cleanUpDuplicates() {
        if (Prefs.dedupeDone(this)) return;
        try {
            Repo repo = Repo.get(this);
            List<Long> ids = Duplicates.redundantIds(repo.tasksById());
            // Kill the alarms/notifications of the open copies first, while their rows exist.
            for (Long id : ids) {
                // A null id is looked up as 0 instead of being unboxed, which would throw.
                Task t = repo.task(id == null ? 0 : id);
                if (t == null || t.isDone()) continue;
                AlarmScheduler.cancelAll(this, t.id);
                NotificationHelper.cancelAll(this, t.id);
            }
            // If anything above throws, the done flag is never set, so the cleanup runs again on
            // the next launch.
            int removed = repo.removeDuplicateOpenTasks(ids);
            Prefs.setDedupeDone(this);            // run once, even with nothing removed
            if (removed > 0) Prefs.setDedupeReport(this, removed, true);
        } catch (Throwable ignored) {
            // Best-effort startup task — never block the app from opening.
        }
    }

    /** WorkManager is initialised on demand from here (no startup provider runs it). */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    /** Prefs.THEME_LIGHT or THEME_DARK forces that mode; anything else follows the system. */
    public static void applyTheme(int mode) {
        switch (mode) {
            case Prefs.THEME_LIGHT:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case Prefs.THEME_DARK:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
    }
}

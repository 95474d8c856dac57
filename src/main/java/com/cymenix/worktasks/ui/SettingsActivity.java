/*
 * Builds the settings screen from stored preferences, writes each change back to Prefs as soon as
 * it happens, and redraws everything through style(). style() reads the theme and language fields,
 * Prefs, and live system state: whether notifications are enabled, whether exact alarms are
 * allowed, and whether the integration is configured. Sync has its own path. saveSync persists the
 * URL and reschedules the periodic job when the URL changes. "Sync now" runs TaskSync on a worker
 * thread, and showSyncState renders the last result stored in Prefs. A language change restarts
 * the task at MainActivity. The system-settings rows open pages through safeStart's fallback
 * chain.
 */
package com.cymenix.worktasks.ui;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.cymenix.worktasks.App;
import com.cymenix.worktasks.R;
import com.cymenix.worktasks.integration.AbuGahlClient;
import com.cymenix.worktasks.notify.AlarmScheduler;
import com.cymenix.worktasks.sync.SyncScheduler;
import com.cymenix.worktasks.sync.SyncSource;
import com.cymenix.worktasks.sync.TaskSync;
import com.cymenix.worktasks.util.Prefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Settings: theme, language, default alerts, notifications & exact-alarm status, integration and sync. */
public class SettingsActivity extends BaseActivity {

    /**
     * Theme mode as stored in Prefs, kept here so style() and the click handlers don't
     * re-read it. lang is the language code setLang compares against to skip a restart.
     */
    private int theme;
    private String lang;

    /**
     * Segmented theme and language options, plus the four default-alert chips. They are assigned
     * once in onCreate, and style() dereferences every one of them, so style() must not run before
     * these lookups.
     */
    private TextView themeSystem, themeLight, themeDark, langAr, langEn, def24, def3, def30, defAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Nav.bind(this, "settings");

        // Loaded before any listener or style() call can read the fields.
        theme = Prefs.themeMode(this);
        lang = Prefs.language(this);

        themeSystem = findViewById(R.id.themeSystem);
        themeLight = findViewById(R.id.themeLight);
        themeDark = findViewById(R.id.themeDark);
        langAr = findViewById(R.id.langAr);
        langEn = findViewById(R.id.langEn);
        def24 = findViewById(R.id.def24);
        def3 = findViewById(R.id.def3);
        def30 = findViewById(R.id.def30);
        defAt = findViewById(R.id.defAt);

        // The field is set before style() because style() compares against the field rather than
        // re-reading Prefs. App.applyTheme makes the choice take effect immediately instead of
        // waiting for the next launch.
        themeSystem.setOnClickListener(v -> { theme = Prefs.THEME_SYSTEM; Prefs.setThemeMode(this, Prefs.THEME_SYSTEM); App.applyTheme(theme); style(); });
        themeLight.setOnClickListener(v -> { theme = Prefs.THEME_LIGHT; Prefs.setThemeMode(this, Prefs.THEME_LIGHT); App.applyTheme(theme); style(); });
        themeDark.setOnClickListener(v -> { theme = Prefs.THEME_DARK; Prefs.setThemeMode(this, Prefs.THEME_DARK); App.applyTheme(theme); style(); });

        langAr.setOnClickListener(v -> setLang("ar"));
        langEn.setOnClickListener(v -> setLang("en"));

        // Each chip toggles by writing the negation of the stored value; nothing is cached here.
        // For example, if defAlert24 is true, a click stores false and style() then redraws the
        // chip as off.
        def24.setOnClickListener(v -> { Prefs.setDefAlert24(this, !Prefs.defAlert24(this)); style(); });
        def3.setOnClickListener(v -> { Prefs.setDefAlert3(this, !Prefs.defAlert3(this)); style(); });
        def30.setOnClickListener(v -> { Prefs.setDefAlert30(this, !Prefs.defAlert30(this)); style(); });
        defAt.setOnClickListener(v -> { Prefs.setDefAlertAt(this, !Prefs.defAlertAt(this)); style(); });

        //إعدادات أندرويد
        findViewById(R.id.rowNotifications).setOnClickListener(v -> openNotificationSettings());
        findViewById(R.id.rowExact).setOnClickListener(v -> openExactAlarmSettings());
        findViewById(R.id.rowBattery).setOnClickListener(v -> openBatterySettings());

        // Both integration fields start from Prefs, so they show whatever was saved on an earlier
        // visit.
        EditText endpoint = findViewById(R.id.inputEndpoint);
        EditText token = findViewById(R.id.inputToken);
        endpoint.setText(Prefs.endpoint(this));
        token.setText(Prefs.token(this));
        // Save on focus loss so nothing is lost when leaving the screen.
        endpoint.setOnFocusChangeListener((v2, f) -> { if (!f) saveIntegration(endpoint, token); });
        token.setOnFocusChangeListener((v2, f) -> { if (!f) saveIntegration(endpoint, token); });
        // sameTopic compares the typed endpoint against the stored sync URL, not the sync field's
        // current text. A sync URL typed but not yet saved is therefore not caught.
        findViewById(R.id.btnTest).setOnClickListener(v -> {
            // The endpoint typed in the field matches the sync URL — warn instead of running the test.
            if (SyncSource.sameTopic(endpoint.getText().toString(), Prefs.syncUrl(this))) {
                Toast.makeText(this, R.string.settings_sync_wrong_field, Toast.LENGTH_LONG).show();
                return;
            }
            // The fields are persisted first, because the test call receives only the context and
            // not the field text.
            saveIntegration(endpoint, token);
            Toast.makeText(this, R.string.voice_sending, Toast.LENGTH_SHORT).show();
            AbuGahlClient.test(this, r -> {
                // r.ok chooses between the connected and failed toasts. style() then redraws the
                // integration state line.
                Toast.makeText(this, r.ok ? R.string.integration_connected : R.string.voice_failed, Toast.LENGTH_SHORT).show();
                style();
            });
        });

        // «جلب المهام» — the task sync URL.
        EditText inputSyncUrl = findViewById(R.id.inputSyncUrl);
        inputSyncUrl.setText(Prefs.syncUrl(this));
        inputSyncUrl.setOnFocusChangeListener((v2, f) -> { if (!f) saveSync(inputSyncUrl); });
        findViewById(R.id.btnSyncNow).setOnClickListener(v -> {
            // Saving first means an edited URL is stored, and the scheduler updated, before the
            // emptiness check. A field holding only spaces trims to empty and gets the "need URL"
            // toast.
            saveSync(inputSyncUrl);
            if (Prefs.syncUrl(this).isEmpty()) {
                Toast.makeText(this, R.string.settings_sync_need_url, Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(this, R.string.settings_sync_running, Toast.LENGTH_SHORT).show();
            // Run off the UI thread, then refresh the state and report the outcome.
            Context app = getApplicationContext();
            // The application context is handed to the worker, and the thread is named
            // "nwt-sync-now". Views and toasts are only touched again inside runOnUiThread.
            new Thread(() -> {
                TaskSync.Result r = TaskSync.run(app);
                runOnUiThread(() -> {
                    // Refreshes the state line from Prefs before the toast reports this particular
                    // run.
                    showSyncState();
                    // On success, the removed count takes precedence over the updated count. Imported
                    // 3, updated 2, removed 1 reports the removed variant. On failure, detail is
                    // shown, or the raw status when detail is empty.
                    Toast.makeText(this,
                        TaskSync.STATUS_OK.equals(r.status)
                            ? (r.removed > 0
                                ? getString(R.string.settings_sync_done_removed, r.imported, r.removed)
                                : r.updated > 0
                                    ? getString(R.string.settings_sync_done_updated, r.imported, r.updated)
                                    : getString(R.string.settings_sync_done, r.imported))
                            : getString(R.string.settings_sync_failed_now,
                                r.detail.isEmpty() ? r.status : r.detail),
                        Toast.LENGTH_LONG).show();
                });
            }, "nwt-sync-now").start();
        });

        ((TextView) findViewById(R.id.txtVersion)).setText(getString(R.string.settings_version, "1.0.12"));
        // Initial render. It runs after every view lookup, so none of the fields style() uses are
        // null.
        style();
    }

    // onResume, not onCreate — returning from the system notification settings should
    // reflect any change the user made there.
    @Override
    protected void onResume() {
        super.onResume();
        style();
        // Also refreshes the sync state line, picking up any result stored in Prefs while this
        // screen was in the background.
        showSyncState();
    }

    /**
     * The text is trimmed before comparison, so a field that differs from the stored URL only by
     * surrounding spaces writes nothing and does not reschedule. Clearing the field stores an
     * empty URL, and ensure is still called.
     */
    private void saveSync(EditText inputSyncUrl) {
        String before = Prefs.syncUrl(this);
        String now = inputSyncUrl.getText().toString().trim();
        if (!before.equals(now)) {
            Prefs.setSyncUrl(this, now);
            // Make sure the periodic sync is scheduled for the new URL.
            SyncScheduler.ensure(this);
        }
        // Runs whether or not the URL changed, so the state line always matches Prefs.
        showSyncState();
    }

    /**
     * Cases are checked in order: an empty URL shows "off" and stops; a last-sync time of 0 shows
     * "never" and stops; otherwise the stored time is shown with either the ok text or the failed
     * text.
     */
    private void showSyncState() {
        TextView state = findViewById(R.id.txtSyncState);
        // Returns early when the layout has no state view; the interval row is likewise optional
        // and is null-checked separately.
        if (state == null) return;
        TextView every = findViewById(R.id.txtSyncEvery);
        if (every != null) every.setText(getString(R.string.settings_sync_every, SyncScheduler.INTERVAL_MINUTES));

        if (Prefs.syncUrl(this).isEmpty()) {
            state.setText(R.string.settings_sync_off);
            return;
        }
        long at = Prefs.lastSyncAt(this);
        if (at == 0) {
            state.setText(R.string.settings_sync_never);
            return;
        }
        // Formats day/month and 24-hour time with no year, in the device's default locale.
        String when = new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(new Date(at));
        // Only a stored status equal to STATUS_OK counts as success. Any other value, including an
        // empty one, takes the failure branch.
        if (TaskSync.STATUS_OK.equals(Prefs.lastSyncStatus(this))) {
            state.setText(getString(R.string.settings_sync_ok, when, Prefs.lastSyncImported(this)));
        } else {
            // Append the failure detail, if any.
            String detail = Prefs.lastSyncDetail(this);
            state.setText(getString(R.string.settings_sync_failed, when)
                + (detail.isEmpty() ? "" : " (" + detail + ")"));
        }
    }

    /**
     * Stores both fields as typed, with no trimming, unlike saveSync. The trailing style() updates
     * the integration state line.
     */
    private void saveIntegration(EditText endpoint, EditText token) {
        Prefs.setEndpoint(this, endpoint.getText().toString());
        Prefs.setToken(this, token.getText().toString());
        style();
    }

    private void setLang(String code) {
        // Choosing the language already in use does nothing, which avoids a needless restart.
        if (code.equals(lang)) return;
        lang = code;
        Prefs.setLanguage(this, code);
        // Rebuild the task so the whole UI flips direction at once.
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TASK combined with NEW_TASK discards every activity in the task and starts
        // MainActivity as the new root. That way, no older screen survives in the previous
        // language.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Re-derives all visual state from scratch each time, so it can be called after any single
     * change without tracking what changed.
     */
    private void style() {
        item(themeSystem, theme == Prefs.THEME_SYSTEM);
        item(themeLight, theme == Prefs.THEME_LIGHT);
        item(themeDark, theme == Prefs.THEME_DARK);
        item(langAr, "ar".equals(lang));
        item(langEn, "en".equals(lang));

        chip(def24, Prefs.defAlert24(this));
        chip(def3, Prefs.defAlert3(this));
        chip(def30, Prefs.defAlert30(this));
        chip(defAt, Prefs.defAlertAt(this));

        // Queried on every call because the user can toggle notifications in system settings,
        // which onResume then reflects.
        boolean notifOn = NotificationManagerCompat.from(this).areNotificationsEnabled();
        ((TextView) findViewById(R.id.rowNotifications))
            .setText(notifOn ? R.string.settings_notifications_on : R.string.settings_notifications_off);
        ((TextView) findViewById(R.id.rowExact))
            .setText(AlarmScheduler.canExact(this)
                ? R.string.settings_exact_on : R.string.settings_exact_off);

        ((TextView) findViewById(R.id.txtIntegrationState)).setText(getString(
            R.string.settings_integration_state,
            getString(AbuGahlClient.isConfigured(this)
                ? R.string.integration_connected : R.string.integration_not_configured)));
    }

    /**
     * Styles a segmented option: selected gets bg_seg_on and the org color, unselected gets
     * bg_seg_off and the mut color.
     */
    private void item(TextView v, boolean on) {
        v.setBackgroundResource(on ? R.drawable.bg_seg_on : R.drawable.bg_seg_off);
        v.setTextColor(ContextCompat.getColor(this, on ? R.color.org : R.color.mut));
    }

    /**
     * Styles a default-alert chip, using the acc_ink color when on.
     */
    private void chip(TextView v, boolean on) {
        v.setBackgroundResource(on ? R.drawable.bg_chip_on : R.drawable.bg_chip_off);
        v.setTextColor(ContextCompat.getColor(this, on ? R.color.acc_ink : R.color.mut));
    }

    //إعدادات نظام
    private void openNotificationSettings() {
        // Opens this app's own notification page by passing the package name as the extra.
        Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        safeStart(i);
    }

    private void openExactAlarmSettings() {
        // The exact-alarm page exists on API 31+ only; otherwise, or when exact alarms are
        // already allowed, fall through to the notification settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // When the service is unavailable, am is null and the method falls through to the
            // notification settings.
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null && !am.canScheduleExactAlarms()) {
                // The package URI targets the exact-alarm permission page for this app
                // specifically.
                safeStart(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + getPackageName())));
                return;
            }
        }
        openNotificationSettings();
    }

    private void openBatterySettings() {
        // Opens the system list of battery-optimization exemptions, not a per-app request.
        safeStart(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }

    /**
     * Starts a system settings page. If it can't be started, falls back to the system
     * Settings root, and if even that fails, shows the exception's class name.
     */
    private void safeStart(Intent i) {
        // Any exception from the first start, such as a page missing on this device, triggers the
        // fallback.
        try {
            startActivity(i);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (Exception e2) {
                // Shows the class name of the first exception, not the second.
                Toast.makeText(this, e.getClass().getSimpleName(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}

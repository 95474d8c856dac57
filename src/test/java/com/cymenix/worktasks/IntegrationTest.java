/*
 * Robolectric tests of voice entry, the settings screen's connection test and Sync now. Servers
 * run in-process on loopback through LocalServer: a test sets the status and body to return, then
 * reads the last request body and Authorization header. Each test changes settings through Prefs
 * and waits on the result with await, because the requests leave the main thread.
 */
package com.cymenix.worktasks;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.widget.EditText;

import com.cymenix.worktasks.data.Task;
import com.cymenix.worktasks.ui.AddEditActivity;
import com.cymenix.worktasks.ui.SettingsActivity;
import com.cymenix.worktasks.util.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import static com.cymenix.worktasks.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6, 14 and 15 (Sync now) against HTTP servers that each test starts on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class IntegrationTest {

    /** Opens the add screen listening, as the mic does, and has the recognizer hear {@code spoken}. */
    private static AddEditActivity dictate(String spoken) {
        // A stub recognition service registered under the recognition interface lets the screen
        // find a speech recognizer.
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app().getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // Without the microphone permission the screen would not start listening.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent i = new Intent(app(), AddEditActivity.class).putExtra(AddEditActivity.EXTRA_START_VOICE, true);
        AddEditActivity a = Robolectric.buildActivity(AddEditActivity.class, i).setup().get();
        // Moves the main looper 400 ms ahead so that what the screen posted to start listening has
        // run before the latest recognizer is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Bundle results = new Bundle();
        // One candidate, the whole sentence, as the recognizer's result list.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(spoken)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // Lets the screen finish handling the result before the caller reads the form.
        idle();
        return a;
    }

    /**
     * A sentence the local parser reads whole: title and notes are split, 5 with the evening word
     * is saved as 17 o'clock, and the importance word sets the priority.
     */
    @Test
    public void voiceSentenceReadWholeFillsTheFormAndSaves() {
        AddEditActivity a = dictate("فكرني بكرة الساعة 5 المغرب اجتماع مهم ملاحظة هات الملف");
        assertEquals("اجتماع", text(a, R.id.inputTitle));
        assertEquals("هات الملف", text(a, R.id.inputNotes));
        click(a, R.id.btnSave);
        // Each test runs in a new Application, and with it a new Repo, so the saved task is the
        // only one.
        Task t = repo().allTasks().get(0);
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(t.deadlineAt);
        assertEquals(17, due.get(Calendar.HOUR_OF_DAY));
        assertEquals(Task.PRIORITY_IMPORTANT, t.priority);
    }

    /**
     * With neither date nor time heard, the status names both fields joined by an Arabic comma,
     * and saving stops with a toast and opens the date picker instead of storing anything.
     */
    @Test
    public void voiceWithoutDateNamesWhatIsMissingAndAsksOnSave() {
        AddEditActivity a = dictate("اتصل بالمورد");
        String status = text(a, R.id.voiceStatus);
        assertTrue(status, status.contains(a.getString(R.string.voice_unread,
                a.getString(R.string.field_date) + "، " + a.getString(R.string.field_time))));
        click(a, R.id.btnSave);
        assertEquals(a.getString(R.string.voice_need_date), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog() instanceof android.app.DatePickerDialog);
        assertTrue(repo().allTasks().isEmpty());
    }

    /**
     * With an endpoint and token set, the screen falls back to the server; its JSON answer fills
     * the form while the request carries the whole sentence as text and a Bearer token.
     */
    @Test
    public void voiceFallsBackToTheEndpointAndReportsItDown() throws Exception {
        try (LocalServer endpoint = new LocalServer()) {
            endpoint.body = "{\"title\":\"اتصل بالمورد\",\"deadline\":\"2030-05-01T15:00:00\",\"priority\":\"urgent\",\"notes\":\"رقم الفاتورة\"}";
            Prefs.setEndpoint(app(), endpoint.url("/parse"));
            Prefs.setToken(app(), "tok");
            AddEditActivity a = dictate("فكرني اتصل بالمورد بعد 3 ساعات");
            // The notes come only from the server's answer, so waiting on them shows the reply has
            // been applied.
            await(() -> text(a, R.id.inputNotes).equals("رقم الفاتورة"));
            assertEquals("اتصل بالمورد", text(a, R.id.inputTitle));
            assertEquals("فكرني اتصل بالمورد بعد 3 ساعات", new JSONObject(endpoint.lastBody).getString("text"));
            assertEquals("Bearer tok", endpoint.lastAuth);
            click(a, R.id.btnSave);
            Task t = repo().allTasks().get(0);
            // The server's deadline is read as local time and stored as is.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse("2030-05-01T15:00:00").getTime(), t.deadlineAt);
            assertEquals(Task.PRIORITY_URGENT, t.priority);
        }
        // No test server runs on this port, so the request fails: the status starts with the
        // failure text and still names the missing date.
        Prefs.setEndpoint(app(), "http://127.0.0.1:1/parse");
        AddEditActivity down = dictate("اتصل بالمورد");
        await(() -> text(down, R.id.voiceStatus).startsWith(down.getString(R.string.voice_failed)));
        assertTrue(text(down, R.id.voiceStatus).contains(down.getString(R.string.field_date)));
    }

    /**
     * Connection test from settings: not configured at first, connected on a 200 with the typed
     * token sent, failed on a 401, and refused with the wrong-field toast when the sync URL points
     * at the same path.
     */
    @Test
    public void settingsTestConnectsFailsAndRefusesTheSyncUrl() throws Exception {
        try (LocalServer endpoint = new LocalServer()) {
            endpoint.body = "{\"title\":\"اختبار\"}";
            SettingsActivity a = start(SettingsActivity.class, 0);
            assertTrue(text(a, R.id.txtIntegrationState).contains(a.getString(R.string.integration_not_configured)));
            ((EditText) a.findViewById(R.id.inputEndpoint)).setText(endpoint.url("/parse"));
            ((EditText) a.findViewById(R.id.inputToken)).setText("secret");
            click(a, R.id.btnTest);
            String connected = a.getString(R.string.integration_connected);
            await(() -> connected.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Bearer secret", endpoint.lastAuth);
            assertTrue(text(a, R.id.txtIntegrationState).contains(connected));

            // The same server now answers 401, and the test shows the failure toast.
            endpoint.status = 401;
            click(a, R.id.btnTest);
            await(() -> a.getString(R.string.voice_failed).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(a.getString(R.string.voice_failed), ShadowToast.getTextOfLatestToast());

            // The sync URL is the parse path plus a trailing slash; the refusal needs no await, so
            // it is shown before any request is made.
            Prefs.setSyncUrl(app(), endpoint.url("/parse/"));
            click(a, R.id.btnTest);
            assertEquals(a.getString(R.string.settings_sync_wrong_field), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * One newline-terminated feed line: a message event on the work topic whose message text is
     * the JSON payload; lines can be appended to make a longer feed.
     */
    private static String message(String id, String payload) throws Exception {
        return new JSONObject().put("id", id).put("event", "message").put("topic", "work").put("message", payload) + "\n";
    }

    /**
     * Clears old toasts, presses Sync now and waits past the running toast for the final one,
     * which it returns.
     */
    private static String syncNow(SettingsActivity a) throws Exception {
        ShadowToast.reset();
        click(a, R.id.btnSyncNow);
        String running = a.getString(R.string.settings_sync_running);
        await(() -> ShadowToast.getTextOfLatestToast() != null && !running.equals(ShadowToast.getTextOfLatestToast()));
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * First task with that title, or null when none has it.
     */
    private static Task byTitle(String title) {
        for (Task t : repo().allTasks()) if (t.title.equals(title)) return t;
        return null;
    }

    /**
     * Sync now against a growing feed. The server returns every message each time, so already
     * applied ones must not repeat; each round checks the toast's new, updated or removed counts
     * and the resulting tasks.
     */
    @Test
    public void syncNowAppliesTheFeedRowByRow() throws Exception {
        long due = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).parse("2030-01-03T10:00").getTime();
        Task local = saved("فاتورة", due, 0);
        SettingsActivity a = start(SettingsActivity.class, 0);
        // With no sync URL, the button only asks for one.
        assertEquals(a.getString(R.string.settings_sync_need_url), syncNow(a));

        try (LocalServer feed = new LocalServer()) {
            ((EditText) a.findViewById(R.id.inputSyncUrl)).setText(feed.url("/work"));
            // t1 is new; t2 has the title and due time of the local task, so it is linked to that
            // task rather than added: 1 new, 2 tasks.
            feed.body = message("m1", "{\"tasks\":[{\"id\":\"t1\",\"title\":\"جرد\",\"dueAt\":\"2030-01-02T10:00\"},"
                    + "{\"id\":\"t2\",\"title\":\"فاتورة\",\"dueAt\":\"2030-01-03T10:00\"}]}");
            assertEquals(a.getString(R.string.settings_sync_done, 1), syncNow(a));
            assertEquals(2, repo().allTasks().size());
            Task t1 = byTitle("جرد");
            // The imported task gets all four alarm slots.
            assertEquals(Arrays.asList(0, 1, 2, 3), slots(app(), t1.id));
            assertEquals(local.id, repo().taskIdForSyncId("t2"));
            // Formatting with "@" as the time marks where the time-dependent part ends; the status
            // must end with the text after it.
            String ok = a.getString(R.string.settings_sync_ok, "@", 1);
            assertTrue(text(a, R.id.txtSyncState).endsWith(ok.substring(ok.indexOf('@') + 1)));

            // m1 is already applied; m2 renames t1 and m3 completes t2, giving 0 new and 2
            // updated.
            feed.body += message("m2", "{\"id\":\"t1\",\"title\":\"جرد المخزن\"}") + message("m3", "{\"id\":\"t2\",\"op\":\"done\"}");
            assertEquals(a.getString(R.string.settings_sync_done_updated, 0, 2), syncNow(a));
            assertEquals("جرد المخزن", repo().task(t1.id).title);
            assertTrue(repo().task(local.id).isDone());

            long before = System.currentTimeMillis();
            // m4 reopens t2, m5 snoozes t1 for 30 minutes and m6 adds t3: 1 new, 2 updated.
            feed.body += message("m4", "{\"id\":\"t2\",\"op\":\"reopen\"}")
                    + message("m5", "{\"id\":\"t1\",\"op\":\"snooze\",\"snoozeMinutes\":30}")
                    + message("m6", "{\"id\":\"t3\",\"title\":\"زيارة\",\"dueAt\":\"2030-02-01T09:00\"}");
            assertEquals(a.getString(R.string.settings_sync_done_updated, 1, 2), syncNow(a));
            assertFalse(repo().task(local.id).isDone());
            long snoozedDue = repo().task(t1.id).deadlineAt;
            // The snooze moves the deadline to now plus 30 minutes, within one minute of slack.
            assertTrue(snoozedDue >= before + 30 * 60_000L && snoozedDue < before + 31 * 60_000L);
            assertEquals("snoozed", history(t1.id).get(0));

            // m7 deletes t3 and the message_delete event retracts m1, which removes t1 and t2, the
            // local task it was linked to: 0 new, 3 removed.
            feed.body += message("m7", "{\"id\":\"t3\",\"op\":\"delete\"}")
                    + new JSONObject().put("id", "d1").put("event", "message_delete").put("sequence_id", "m1") + "\n";
            assertEquals(a.getString(R.string.settings_sync_done_removed, 0, 3), syncNow(a));
            assertTrue(repo().allTasks().isEmpty());
            assertTrue(slots(app(), t1.id).isEmpty());
        }
        // The server is closed, so the sync fails; formatting the message with an empty detail and
        // trimming it gives the prefix to match.
        assertTrue(syncNow(a).startsWith(a.getString(R.string.settings_sync_failed_now, "").trim()));
        assertEquals("failed", Prefs.lastSyncStatus(app()));
    }
}

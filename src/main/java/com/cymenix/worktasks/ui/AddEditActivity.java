/*
 * Creates a new task or edits an existing one, and loads the stored task when the intent carries a
 * positive id. A single Calendar holds the deadline, and the date and time pickers, voice input
 * and save all read and write it. Spoken text goes through TaskParser first. If the date or time
 * is still unread and AbuGahlClient is configured, the same text is sent there and the reply fills
 * the remaining fields. The dateSet and timeSet flags record whether the deadline's date and time
 * were actually given, and save refuses to run until both are true. On save the task is inserted
 * or updated, a history entry is logged and alarms are scheduled.
 */
package com.cymenix.worktasks.ui;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cymenix.worktasks.R;
import com.cymenix.worktasks.data.Repo;
import com.cymenix.worktasks.data.Task;
import com.cymenix.worktasks.integration.AbuGahlClient;
import com.cymenix.worktasks.notify.AlarmScheduler;
import com.cymenix.worktasks.util.Prefs;
import com.cymenix.worktasks.util.TimeUtil;
import com.cymenix.worktasks.voice.TaskParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Screen for creating or editing a task. An Egyptian-Arabic voice input fills every field
 * it can find, and a short status line names exactly what it could not read — either by leaving
 * the field blank for the user to fill by hand, or, when AbuGahlClient is configured, by sending
 * the utterance there so it can return whatever is missing. Filled fields stay editable.
 */
public class AddEditActivity extends BaseActivity {

    /**
     * Long id of the task to edit. A missing extra or 0 means a new task.
     */
    public static final String EXTRA_TASK_ID = "task_id";
    /** When true, start listening immediately. */
    public static final String EXTRA_START_VOICE = "start_voice";

    /**
     * Request code that onRequestPermissionsResult matches to resume voice input after the
     * microphone prompt.
     */
    private static final int REQ_MIC = 21;

    private Repo repo;
    /**
     * Holds both the deadline date and time in one instant. It starts at the current time and is
     * then replaced by the stored deadline or a rounded default.
     */
    private final Calendar deadline = Calendar.getInstance();
    /** One of the Task.PRIORITY_ values, matching the three segment click handlers and style(). */
    private int priority = Task.PRIORITY_NORMAL;
    /**
     * Alert chip states. They are overwritten in onCreate from the edited task or from Prefs
     * defaults, and copied into the task on save.
     */
    private boolean alert24On = true, alert3On = true, alert30On = true, alertAtOn = true;

    private EditText inputTitle, inputDetails, inputNotes, inputPlace;
    private TextView btnDate, btnTime;
    private TextView prioNormal, prioImportant, prioUrgent;
    private TextView alert24, alert3, alert30, alertAt;
    private TextView voiceStatus, voiceTitle;
    private SpeechRecognizer recognizer;
    private boolean listening;
    /**
     * Null while creating. Its value decides between insert and update and whether the delete
     * button is shown.
     */
    private Task editing;

    private boolean dateSet = true;  // cleared when voice input leaves the date unread
    private boolean timeSet = true;  // cleared when voice input leaves the time unread

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit);
        repo = Repo.get(this);

        inputTitle = findViewById(R.id.inputTitle);
        inputDetails = findViewById(R.id.inputDetails);
        inputNotes = findViewById(R.id.inputNotes);
        inputPlace = findViewById(R.id.inputPlace);
        btnDate = findViewById(R.id.btnDate);
        btnTime = findViewById(R.id.btnTime);
        voiceStatus = findViewById(R.id.voiceStatus);
        voiceTitle = findViewById(R.id.voiceTitle);

        prioNormal = findViewById(R.id.prioNormal);
        prioImportant = findViewById(R.id.prioImportant);
        prioUrgent = findViewById(R.id.prioUrgent);
        alert24 = findViewById(R.id.alert24);
        alert3 = findViewById(R.id.alert3);
        alert30 = findViewById(R.id.alert30);
        alertAt = findViewById(R.id.alertAt);

        long editId = getIntent().getLongExtra(EXTRA_TASK_ID, 0L);
        // If the repo returns null for this id, the screen behaves as if it were creating a new
        // task.
        if (editId > 0) editing = repo.task(editId);

        if (editing != null) {
            ((TextView) findViewById(R.id.txtScreenTitle)).setText(R.string.edit_title);
            inputTitle.setText(editing.title);
            inputDetails.setText(editing.details);
            inputNotes.setText(editing.notes);
            inputPlace.setText(editing.place);
            priority = editing.priority;
            alert24On = editing.alert24h;
            alert3On = editing.alert3h;
            alert30On = editing.alert30m;
            alertAtOn = editing.alertAt;
            // Loads the stored instant so both pickers and labels open on the saved date and time.
            deadline.setTimeInMillis(editing.deadlineAt);
            Button del = findViewById(R.id.btnDelete);
            del.setVisibility(View.VISIBLE);
            del.setOnClickListener(v -> confirmDelete());
        } else {
            alert24On = Prefs.defAlert24(this);
            alert3On = Prefs.defAlert3(this);
            alert30On = Prefs.defAlert30(this);
            alertAtOn = Prefs.defAlertAt(this);
            // Default deadline: clean next hour.
            deadline.add(Calendar.HOUR_OF_DAY, 1);
            deadline.set(Calendar.MINUTE, 0);
            deadline.set(Calendar.SECOND, 0);
        }

        // dateSet and timeSet start true, so the loaded or default deadline counts as given until
        // voice input clears them.
        showDate();
        showTime();

        btnDate.setOnClickListener(v -> pickDate());
        btnTime.setOnClickListener(v -> pickTime());
        prioNormal.setOnClickListener(v -> setPriority(Task.PRIORITY_NORMAL));
        prioImportant.setOnClickListener(v -> setPriority(Task.PRIORITY_IMPORTANT));
        prioUrgent.setOnClickListener(v -> setPriority(Task.PRIORITY_URGENT));
        alert24.setOnClickListener(v -> { alert24On = !alert24On; style(); });
        alert3.setOnClickListener(v -> { alert3On = !alert3On; style(); });
        alert30.setOnClickListener(v -> { alert30On = !alert30On; style(); });
        alertAt.setOnClickListener(v -> { alertAtOn = !alertAtOn; style(); });
        // Paints the initial priority and chip states, since the views keep no selection state of
        // their own.
        style();

        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
        findViewById(R.id.btnMic).setOnClickListener(v -> startVoice());
        findViewById(R.id.btnSave).setOnClickListener(v -> save());

        // Voice shortcut: jump straight into dictation, one tap less.
        if (getIntent().getBooleanExtra(EXTRA_START_VOICE, false)) {
            // Posts startVoice on the mic button's message queue so it runs 350 ms later on the
            // main thread.
            findViewById(R.id.btnMic).postDelayed(this::startVoice, 350);
        }
    }

    // ---------------- Date / time ----------------

    private void pickDate() {
        // Opens on the current deadline date and changes only year, month and day, so the time of
        // day is kept. Picking clears any blank left by voice input.
        new DatePickerDialog(this, (view, y, m, d) -> {
            deadline.set(Calendar.YEAR, y);
            deadline.set(Calendar.MONTH, m);
            deadline.set(Calendar.DAY_OF_MONTH, d);
            dateSet = true;
            showDate();
        }, deadline.get(Calendar.YEAR), deadline.get(Calendar.MONTH), deadline.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime() {
        // The false argument selects the 12-hour picker. Seconds are zeroed so a picked time lands
        // exactly on the minute.
        new TimePickerDialog(this, (view, h, min) -> {
            deadline.set(Calendar.HOUR_OF_DAY, h);
            deadline.set(Calendar.MINUTE, min);
            deadline.set(Calendar.SECOND, 0);
            timeSet = true;
            showTime();
        }, deadline.get(Calendar.HOUR_OF_DAY), deadline.get(Calendar.MINUTE), false).show();
    }

    private void showDate() { btnDate.setText(TimeUtil.dayLabel(deadline.getTimeInMillis(), this)); }
    private void showTime() { btnTime.setText(TimeUtil.time(deadline.getTimeInMillis(), this)); }

    // ---------------- Segmented toggles ----------------

    private void setPriority(int p) { priority = p; style(); }

    /**
     * Redraws all three priority segments and four alert chips from the fields. Every handler that
     * changes them calls this afterwards.
     */
    private void style() {
        prioNormal.setBackgroundResource(priority == Task.PRIORITY_NORMAL ? R.drawable.bg_seg_on : R.drawable.bg_seg_off);
        prioImportant.setBackgroundResource(priority == Task.PRIORITY_IMPORTANT ? R.drawable.bg_seg_on : R.drawable.bg_seg_off);
        prioUrgent.setBackgroundResource(priority == Task.PRIORITY_URGENT ? R.drawable.bg_seg_on : R.drawable.bg_seg_off);
        prioNormal.setTextColor(ContextCompat.getColor(this, priority == Task.PRIORITY_NORMAL ? R.color.org : R.color.mut));
        prioImportant.setTextColor(ContextCompat.getColor(this, priority == Task.PRIORITY_IMPORTANT ? R.color.org : R.color.mut));
        prioUrgent.setTextColor(ContextCompat.getColor(this, priority == Task.PRIORITY_URGENT ? R.color.org : R.color.mut));

        chip(alert24, alert24On);
        chip(alert3, alert3On);
        chip(alert30, alert30On);
        chip(alertAt, alertAtOn);
    }

    private void chip(TextView view, boolean on) {
        view.setBackgroundResource(on ? R.drawable.bg_chip_on : R.drawable.bg_chip_off);
        view.setTextColor(ContextCompat.getColor(this, on ? R.color.acc_ink : R.color.mut));
    }

    // ---------------- Voice ----------------

    private void startVoice() {
        // Without the microphone permission this only requests it and returns.
        // onRequestPermissionsResult calls back in here once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            showStatus(getString(R.string.voice_unavailable), false);
            return;
        }
        // Created once and reused for every later dictation, then released in onDestroy.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(this);
            recognizer.setRecognitionListener(new Listener());
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG"); // Egyptian Arabic
        // Only final results are delivered to onResults. Up to three alternatives are requested,
        // but only the first is used.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        listening = true;
        voiceTitle.setText(R.string.voice_listening);
        recognizer.startListening(intent);
    }

    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] perms, @NonNull int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code == REQ_MIC) {
            // An empty result array, as when the prompt is dismissed, is treated like a denial and
            // shows the permission message.
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) startVoice();
            else showStatus(getString(R.string.voice_permission), false);
        }
    }

    private class Listener implements RecognitionListener {
        @Override public void onResults(Bundle results) {
            listening = false;
            voiceTitle.setText(R.string.voice_strip);
            List<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Takes the first candidate. A null or empty list becomes "" and leaves every field
            // untouched.
            String spoken = (matches != null && !matches.isEmpty()) ? matches.get(0) : "";
            if (spoken.isEmpty()) {
                showStatus(getString(R.string.voice_error), false);
                return;
            }
            applySpoken(spoken);
        }
        @Override public void onError(int error) {
            listening = false;
            voiceTitle.setText(R.string.voice_strip);
            showStatus(getString(R.string.voice_error), false);
        }
        @Override public void onReadyForSpeech(Bundle params) { }
        @Override public void onBeginningOfSpeech() { }
        @Override public void onRmsChanged(float rmsdB) { }
        @Override public void onBufferReceived(byte[] buffer) { }
        @Override public void onEndOfSpeech() { }
        @Override public void onPartialResults(Bundle partialResults) { }
        @Override public void onEvent(int eventType, Bundle params) { }
    }

    /**
     * Fills every field the utterance covers, marks the date and time as unread when it does not
     * cover them, and names exactly which fields those are. If the local parser could not read
     * everything and AbuGahlClient is configured, the utterance is sent there too, and any
     * title, notes, deadline or priority it returns is filled in.
     */
    private void applySpoken(String spoken) {
        // The parsed result drives both the local fill and whether the fallback runs.
        TaskParser.Result r = TaskParser.parse(spoken);

        // Fill whatever the local parser found.
        if (r.hasTitle) inputTitle.setText(r.title);
        if (r.hasNotes) inputNotes.setText(r.notes);
        // The date is applied before the time because setTimeInMillis replaces the whole instant
        // and would wipe an hour set earlier.
        if (r.hasDate) {
            deadline.setTimeInMillis(r.dayStart);
            dateSet = true;
            showDate();
        } else {
            dateSet = false;
            // The deadline keeps its previous date, but dateSet false makes save demand a picked
            // date.
            btnDate.setText("—");
        }
        if (r.hasTime) {
            deadline.set(Calendar.HOUR_OF_DAY, r.hour);
            deadline.set(Calendar.MINUTE, r.minute);
            deadline.set(Calendar.SECOND, 0);
            timeSet = true;
            showTime();
        } else {
            timeSet = false;
            btnTime.setText("—");
        }
        // The priority changes only when it was spoken. style() still runs so the segments match.
        if (r.hasPriority) priority = r.priority;
        style();

        // When the parser is confident, the status is shown and neither the missing-field message
        // nor the remote fallback is used.
        if (r.confident()) {
            showStatus(getString(R.string.voice_parsed) + "\n"
                    + getString(R.string.voice_heard, spoken), true);
            return;
        }
        // Built from the local result and captured for the failure message below. If both are
        // missing, the date and time labels are joined.
        String missing = missingLabel(r.missing(TaskParser.FIELD_DATE), r.missing(TaskParser.FIELD_TIME));

        if (!AbuGahlClient.isConfigured(this)) {
            showStatus(getString(R.string.voice_unread, missing) + "\n"
                    + getString(R.string.voice_fallback_off) + "\n"
                    + getString(R.string.voice_heard, spoken), false);
            return;
        }

        showStatus(getString(R.string.voice_sending), true);
        // Runs once the reply arrives. The dateSet and timeSet values it reads include any changes
        // made by the user in the meantime.
        AbuGahlClient.parseText(this, spoken, resp -> {
            if (!resp.ok) {
                // Fallback failed — tell the user what was missed.
                showStatus(getString(R.string.voice_failed) + "\n"
                        + getString(R.string.voice_unread, missing) + "\n"
                        + getString(R.string.voice_heard, spoken), false);
                return;
            }
            // Empty strings in the reply leave whatever the local parser or the user already
            // entered.
            if (!resp.title.isEmpty()) inputTitle.setText(resp.title);
            if (!resp.notes.isEmpty()) inputNotes.setText(resp.notes);
            // A positive deadline replaces date and time together, so both count as given.
            if (resp.deadline > 0) {
                deadline.setTimeInMillis(resp.deadline);
                dateSet = true;
                timeSet = true;
                showDate();
                showTime();
            }
            // A returned 0 leaves the current priority, so the reply cannot switch it back to
            // normal.
            if (resp.priority != Task.PRIORITY_NORMAL) {
                priority = resp.priority;
                style();
            }

            // Rechecked after the reply. For example, if the local parse read only the date and
            // the reply's deadline is 0, timeSet stays false and the status names the time as
            // still missing.
            if (dateSet && timeSet) {
                showStatus(getString(R.string.voice_parsed) + "\n"
                        + getString(R.string.voice_heard, spoken), true);
            } else {
                String stillMissing = missingLabel(!dateSet, !timeSet);
                showStatus(getString(R.string.voice_unread, stillMissing) + "\n"
                        + getString(R.string.voice_heard, spoken), false);
            }
        });
    }

    /**
     * Joins the labels for the missing fields with the separator literal. If neither flag is true,
     * the result is an empty string.
     */
    private String missingLabel(boolean missingDate, boolean missingTime) {
        List<String> parts = new ArrayList<>();
        if (missingDate) parts.add(getString(R.string.field_date));
        if (missingTime) parts.add(getString(R.string.field_time));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) sb.append("، ");
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    /**
     * good selects accent styling for success and muted styling for errors or pending work.
     */
    private void showStatus(String text, boolean good) {
        voiceStatus.setVisibility(View.VISIBLE);
        voiceStatus.setText(text);
        voiceStatus.setBackgroundResource(good ? R.drawable.bg_badge_acc : R.drawable.bg_badge_mut);
        voiceStatus.setTextColor(ContextCompat.getColor(this, good ? R.color.acc : R.color.mut));
    }

    @Override
    protected void onDestroy() {
        // Releases the recognizer before the activity is torn down.
        if (recognizer != null) { recognizer.destroy(); recognizer = null; }
        super.onDestroy();
    }

    // ---------------- Save / delete ----------------

    private void save() {
        // The title is checked first, so an empty title is reported even when the date or time is
        // also unset.
        String title = inputTitle.getText().toString().trim();
        if (title.isEmpty()) {
            Toast.makeText(this, R.string.title_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // No fake dates and no guessed times: a date/time the user did not give is left unknown,
        // blanks named on screen so they can be filled — and saving waits for them to be.
        if (!dateSet) {
            Toast.makeText(this, R.string.voice_need_date, Toast.LENGTH_SHORT).show();
            // Opens the picker so the blank can be filled. Its callback sets dateSet but does not
            // save, so the user taps save again.
            pickDate();
            return;
        }
        if (!timeSet) {
            Toast.makeText(this, R.string.voice_need_time, Toast.LENGTH_SHORT).show();
            pickTime();
            return;
        }

        // When editing, the loaded Task object is changed in place and then passed to updateTask.
        boolean isNew = (editing == null);
        Task task = isNew ? new Task() : editing;
        task.title = title;
        task.details = inputDetails.getText().toString().trim();
        task.notes = inputNotes.getText().toString().trim();
        task.place = inputPlace.getText().toString().trim();
        task.deadlineAt = deadline.getTimeInMillis();
        task.priority = priority;
        task.alert24h = alert24On;
        task.alert3h = alert3On;
        task.alert30m = alert30On;
        task.alertAt = alertAtOn;
        // Set on every save. createdAt is set only for new tasks.
        task.updatedAt = System.currentTimeMillis();

        if (isNew) {
            task.createdAt = System.currentTimeMillis();
            task.status = Task.STATUS_PENDING;
            // The id returned by insertTask keys the history entry.
            long id = repo.insertTask(task);
            repo.log(id, task.title, "created", TimeUtil.deadlineLabel(task.deadlineAt, this));
        } else {
            repo.updateTask(task);
            repo.log(task.id, task.title, "updated", TimeUtil.deadlineLabel(task.deadlineAt, this));
        }
        // Alarms are scheduled after the task is stored, for both new and edited tasks.
        AlarmScheduler.schedule(this, task);
        Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Reachable only through the delete button, which onCreate shows only when editing is
     * non-null. Alarms are cancelled and the entry logged before the row is deleted.
     */
    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_delete)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm_delete_yes, (d, w) -> {
                    AlarmScheduler.cancelAll(this, editing.id);
                    repo.log(editing.id, editing.title, "deleted", "");
                    repo.tasks().delete(editing);
                    finish();
                })
                .show();
    }
}

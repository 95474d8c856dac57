/*
 * Home screen. On creation it wires the nav bar and the voice strip and may show the report left
 * by the duplicate cleanup; on every resume it asks for a sync and redraws the date, the counts
 * and the nearest-deadline card from all stored tasks.
 */
package com.cymenix.worktasks.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cymenix.worktasks.R;
import com.cymenix.worktasks.data.Repo;
import com.cymenix.worktasks.sync.SyncScheduler;
import com.cymenix.worktasks.util.Prefs;
import com.cymenix.worktasks.util.Stats;
import com.cymenix.worktasks.util.TimeUtil;

/** The launcher: today's date, the task counts, the nearest deadline and the voice strip. */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Nav.bind(this, "home");
        // Opens the add screen already listening, just as the nav bar's mic button does.
        findViewById(R.id.voiceStrip).setOnClickListener(v -> startActivity(
                new Intent(this, AddEditActivity.class).putExtra(AddEditActivity.EXTRA_START_VOICE, true)));
        // The flag is cleared only from the dismiss listener, so the report shows again on each
        // creation until the user actually closes it.
        if (Prefs.dedupeReportPending(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dedupe_title)
                    .setMessage(getString(R.string.dedupe_body, Prefs.dedupeRemoved(this)))
                    .setPositiveButton(R.string.dedupe_ok, null)
                    .setOnDismissListener(d -> Prefs.clearDedupeReport(this))
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawing on each resume rather than only in onCreate keeps the counts current after
        // edits made on other screens.
        SyncScheduler.now(this);
        render();
    }

    private void render() {
        // Reads every task on the main thread, which Repo allows; Stats derives all the numbers
        // shown below from this one list.
        Stats s = Stats.of(Repo.get(this).allTasks());
        text(R.id.txtDate, TimeUtil.fullDate(this));
        text(R.id.statTotal, String.valueOf(s.total));
        text(R.id.statDone, String.valueOf(s.done));
        text(R.id.statOverdue, String.valueOf(s.overdue));
        text(R.id.statProgress, String.valueOf(s.inProgress));
        text(R.id.statUpcoming, String.valueOf(s.upcoming));
        text(R.id.txtProgressCaption, getString(R.string.progress_label, s.percent));
        View card = findViewById(R.id.nearestCard);
        // When no task qualifies as nearest, the card is hidden and the early return keeps the
        // null out of the title and deadline lines.
        card.setVisibility(s.nearest == null ? View.GONE : View.VISIBLE);
        if (s.nearest == null) return;
        text(R.id.nearestTitle, s.nearest.title);
        // The time left is the deadline minus now; for a deadline two hours ahead the caption ends
        // in the due-in text for two hours, which AppStartTest checks.
        text(R.id.nearestWhen, TimeUtil.deadlineLabel(s.nearest.deadlineAt, this) + " · "
                + getString(R.string.due_in, TimeUtil.duration(s.nearest.deadlineAt - System.currentTimeMillis(), this)));
    }

    /**
     * The id must point at a TextView, or the cast fails.
     */
    private void text(int id, String value) {
        ((TextView) findViewById(id)).setText(value);
    }
}

/*
 * Lists every task from Repo, split into overdue, upcoming and done groups, with four tabs that
 * show one group each or all three under headings. render reloads all tasks on each resume and tab
 * click, updates the open and overdue counts and the tab styles, rebuilds the container, and shows
 * the empty state when no section added any rows. Rows come from TaskRow with render as their
 * refresh callback, so a quick action on a row redraws the list.
 */
package com.cymenix.worktasks.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cymenix.worktasks.R;
import com.cymenix.worktasks.data.Repo;
import com.cymenix.worktasks.data.Task;
import com.cymenix.worktasks.util.Stats;

import java.util.ArrayList;
import java.util.List;

/**
 * Full task list with tabs: All / Upcoming / Overdue / Done.
 */
public class TaskListActivity extends BaseActivity {

    /**
     * The tab constants also serve as indexes into the tabs array.
     */
    private static final int TAB_ALL = 0, TAB_UPCOMING = 1, TAB_OVERDUE = 2, TAB_DONE = 3;

    private Repo repo;
    /**
     * The selected tab is not restored from saved state, so a recreated screen starts on All.
     */
    private int tab = TAB_ALL;
    private final TextView[] tabs = new TextView[4];
    private LinearLayout container;
    private TextView empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        repo = Repo.get(this);

        container = findViewById(R.id.listContainer);
        empty = findViewById(R.id.emptyState);

        tabs[TAB_ALL] = findViewById(R.id.tabAll);
        tabs[TAB_UPCOMING] = findViewById(R.id.tabUpcoming);
        tabs[TAB_OVERDUE] = findViewById(R.id.tabOverdue);
        tabs[TAB_DONE] = findViewById(R.id.tabDone);
        for (int i = 0; i < tabs.length; i++) {
            final int idx = i;
            // A tab click changes the selection and redraws the whole list.
            tabs[i].setOnClickListener(v -> { tab = idx; render(); });
        }

        findViewById(R.id.btnAdd).setOnClickListener(v ->
                startActivity(new Intent(this, AddEditActivity.class)));
        Nav.bind(this, "tasks");
    }

    @Override
    protected void onResume() {
        super.onResume();
        render();
    }

    private void render() {
        List<Task> all = repo.allTasks();
        Stats stats = Stats.of(all);

        ((TextView) findViewById(R.id.txtCounts)).setText(
                getString(R.string.open_tasks_count, stats.open, stats.overdue));

        for (int i = 0; i < tabs.length; i++) {
            boolean on = i == tab;
            tabs[i].setBackgroundResource(on ? R.drawable.bg_chip_on : R.drawable.bg_seg_off);
            tabs[i].setTextColor(ContextCompat.getColor(this, on ? R.color.acc_ink : R.color.mut));
        }

        long now = System.currentTimeMillis();
        List<Task> overdue = new ArrayList<>(), upcoming = new ArrayList<>(), done = new ArrayList<>();
        // Each task lands in exactly one group: done is checked first, then overdue, and
        // everything else counts as upcoming.
        for (Task t : all) {
            if (t.isDone()) done.add(t);
            else if (t.isOverdue(now)) overdue.add(t);
            else upcoming.add(t);
        }

        container.removeAllViews();
        boolean any = false;
        switch (tab) {
            case TAB_UPCOMING: any = section(null, upcoming, false); break;
            // Only the overdue section passes true, so it is the only one drawn with the red
            // styling.
            case TAB_OVERDUE:  any = section(null, overdue, true); break;
            case TAB_DONE:     any = section(null, done, false); break;
            case TAB_ALL:
            default:
                // The |= operator keeps any true once set, so the empty state stays hidden if any
                // of the three sections added rows.
                any |= section(getString(R.string.section_overdue), overdue, true);
                any |= section(getString(R.string.section_upcoming), upcoming, false);
                any |= section(getString(R.string.section_done), done, false);
                break;
        }
        empty.setVisibility(any ? View.GONE : View.VISIBLE);
    }

    /** Adds a labelled section. Returns true if it contained tasks. */
    private boolean section(String title, List<Task> tasks, boolean red) {
        // An empty list adds nothing, not even its header.
        if (tasks.isEmpty()) return false;
        // A null title, as used by the single-group tabs, skips the header and adds rows only.
        if (title != null) {
            LinearLayout head = new LinearLayout(this);
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(10); lp.bottomMargin = dp(6);
            head.setLayoutParams(lp);

            View dot = new View(this);
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(dp(8), dp(8));
            dlp.setMarginEnd(dp(7));
            dot.setLayoutParams(dlp);
            dot.setBackgroundResource(red ? R.drawable.bg_dot_red : R.drawable.bg_dot_acc);
            head.addView(dot);

            TextView t = new TextView(this);
            // The header shows the title followed by the count, for example "Overdue  3".
            t.setText(title + "  " + tasks.size());
            t.setTextSize(12);
            t.setTypeface(null, Typeface.BOLD);
            t.setTextColor(ContextCompat.getColor(this, red ? R.color.red : R.color.tx));
            head.addView(t);
            container.addView(head);
        }
        // render is passed in so that a long-press action on a row refreshes this list.
        for (Task t : tasks) container.addView(TaskRow.build(this, t, this::render));
        return true;
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}

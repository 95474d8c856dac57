/*
 * Shows the recent history log as one inflated row per entry in the order the repo returns them,
 * or the empty-state text when there are none. Each row shows a localized type label, a colored
 * badge, the formatted time, the task title, and an optional detail line. Colors depend on type:
 * done is accent, deleted is red, alert and snoozed are orange, and everything else is muted.
 */
package com.cymenix.worktasks.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.cymenix.worktasks.R;
import com.cymenix.worktasks.data.HistoryEntry;
import com.cymenix.worktasks.data.Repo;
import com.cymenix.worktasks.util.TimeUtil;

import java.util.List;

/** Recent action log. */
public class HistoryActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        Nav.bind(this, "history");

        LinearLayout container = findViewById(R.id.historyContainer);
        TextView empty = findViewById(R.id.emptyState);

        List<HistoryEntry> entries = Repo.get(this).history().recent();
        // Returns before inflating anything, so the container stays empty beneath the visible
        // empty-state view.
        if (entries.isEmpty()) {
            empty.setVisibility(View.VISIBLE);
            return;
        }
        for (HistoryEntry e : entries) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_history, container, false);
            TextView type = row.findViewById(R.id.hType);
            TextView time = row.findViewById(R.id.hTime);
            TextView title = row.findViewById(R.id.hTitle);
            TextView detail = row.findViewById(R.id.hDetail);

            type.setText(label(e.type));
            int bg, fg;
            // created, updated, reopened and any unknown type fall to the muted default.
            switch (e.type) {
                case "done":
                    bg = R.drawable.bg_badge_acc; fg = R.color.acc; break;
                case "deleted":
                    bg = R.drawable.bg_badge_red; fg = R.color.red; break;
                case "alert":
                case "snoozed":
                    bg = R.drawable.bg_badge_org; fg = R.color.org; break;
                default:
                    bg = R.drawable.bg_badge_mut; fg = R.color.mut; break;
            }
            type.setBackgroundResource(bg);
            type.setTextColor(ContextCompat.getColor(this, fg));

            time.setText(TimeUtil.deadlineLabel(e.at, this));
            title.setText(e.taskTitle);
            // A null or empty detail hides the line so the row does not keep a blank gap.
            if (e.text != null && !e.text.isEmpty()) detail.setText(e.text);
            else detail.setVisibility(View.GONE);

            container.addView(row);
        }
    }

    /**
     * Any type not listed, including updated, is labelled with the updated string.
     */
    private String label(String type) {
        switch (type) {
            case "created": return getString(R.string.h_created);
            case "done": return getString(R.string.h_done);
            case "deleted": return getString(R.string.h_deleted);
            case "alert": return getString(R.string.h_alert);
            case "reopened": return getString(R.string.h_reopened);
            case "snoozed": return getString(R.string.h_snoozed);
            default: return getString(R.string.h_updated);
        }
    }
}

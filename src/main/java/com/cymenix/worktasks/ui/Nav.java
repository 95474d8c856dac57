/*
 * Wiring for the bottom bar shared by the main screens. bind marks the item whose name equals the
 * page argument in the accent colour and leaves the others muted; clicking another item opens its
 * screen; the mic button opens the add screen listening. The page names must match exactly,
 * otherwise no item is marked.
 */
package com.cymenix.worktasks.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cymenix.worktasks.R;

/** The bottom bar of the main screens: marks the current page and opens the others. */
public final class Nav {

    private Nav() {}

    /** @param page "home", "tasks", "history" or "settings" */
    public static void bind(Activity a, String page) {
        // Each item gets its selected state, colour and click handler from one call; all four are
        // set on every bind.
        item(a, page, "home", R.id.navHome, R.id.navHomeIcon, R.id.navHomeText, MainActivity.class);
        item(a, page, "tasks", R.id.navTasks, R.id.navTasksIcon, R.id.navTasksText, TaskListActivity.class);
        item(a, page, "history", R.id.navHistory, R.id.navHistoryIcon, R.id.navHistoryText, HistoryActivity.class);
        item(a, page, "settings", R.id.navSettings, R.id.navSettingsIcon, R.id.navSettingsText, SettingsActivity.class);
        a.findViewById(R.id.navMic).setOnClickListener(v -> a.startActivity(
                new Intent(a, AddEditActivity.class).putExtra(AddEditActivity.EXTRA_START_VOICE, true)));
    }

    private static void item(Activity a, String current, String page, int item, int icon, int text,
                             Class<? extends Activity> target) {
        // Decided once when bound; the click handler below captures this value.
        boolean on = page.equals(current);
        // Text and icon share one colour, so the current page shows in the accent colour and the
        // others in the muted one.
        int color = ContextCompat.getColor(a, on ? R.color.acc : R.color.mut);
        ((TextView) a.findViewById(text)).setTextColor(color);
        ((ImageView) a.findViewById(icon)).setColorFilter(color);
        a.findViewById(item).setSelected(on);
        a.findViewById(item).setOnClickListener(v -> {
            // Clicking the page already shown does nothing, so it is never stacked on top of
            // itself.
            if (on) return;
            // Home stays at the root; the other pages replace each other above it.
            Intent i = new Intent(a, target);
            // CLEAR_TOP with SINGLE_TOP brings back the existing home instance and drops every
            // screen above it, instead of opening a second home.
            if (target == MainActivity.class) i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            a.startActivity(i);
            // A page other than home finishes itself after starting the next, so home → tasks →
            // history leaves only home under history; home itself never finishes.
            if (!"home".equals(current)) a.finish();
        });
    }
}

/*
 * Shows a snooze picker for the task id passed in the "task_id" extra, as sent by the
 * notification's Snooze action. Each fixed button, and the custom dialog, feeds a number of
 * minutes to snooze, which applies it through Snoozer and closes the screen.
 */
package com.cymenix.worktasks.notify;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cymenix.worktasks.R;
import com.cymenix.worktasks.data.Repo;
import com.cymenix.worktasks.data.Task;
import com.cymenix.worktasks.ui.BaseActivity;
import com.cymenix.worktasks.ui.SnoozeDialog;

public class SnoozeActivity extends BaseActivity {

    private String title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_snooze);

        long taskId = getIntent().getLongExtra("task_id", 0);
        // A missing id reads as 0 and skips the lookup, and the task name row is then hidden.
        Task t = taskId > 0 ? Repo.get(this).task(taskId) : null;

        TextView dlgTask = findViewById(R.id.dlgTask);
        if (t != null) dlgTask.setText(t.title);
        else dlgTask.setVisibility(View.GONE);
        // Kept so the custom dialog can show the task name.
        title = t != null ? t.title : "";

        findViewById(R.id.sn5).setOnClickListener(v -> snooze(taskId, 5));
        findViewById(R.id.sn10).setOnClickListener(v -> snooze(taskId, 10));
        findViewById(R.id.sn15).setOnClickListener(v -> snooze(taskId, 15));
        findViewById(R.id.sn30).setOnClickListener(v -> snooze(taskId, 30));
        findViewById(R.id.sn60).setOnClickListener(v -> snooze(taskId, 60));
        findViewById(R.id.snCustom).setOnClickListener(v -> custom(taskId));
        findViewById(R.id.btnCancel).setOnClickListener(v -> finish());
    }

    private void custom(long taskId) {
        SnoozeDialog.show(this, title, minutes -> snooze(taskId, minutes));
    }

    private void snooze(long taskId, int minutes) {
        // Zero or negative minutes just close the screen without snoozing.
        if (minutes > 0) Snoozer.apply(this, taskId, minutes);
        finish();
    }
}

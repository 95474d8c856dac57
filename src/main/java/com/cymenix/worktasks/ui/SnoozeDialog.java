package com.cymenix.worktasks.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cymenix.worktasks.R;
import com.cymenix.worktasks.util.Hours;

/**
 * The «custom postpone» dialog: one field whose text is converted to minutes through
 * {@link Hours}.
 */
public final class SnoozeDialog {

    /**
     * Receives only values of zero or more; negative parse results never reach it.
     */
    public interface OnMinutes {
        void onMinutes(int minutes);
    }

    private SnoozeDialog() {}

    /**
     * @param taskTitle shown at the top; hidden when null or empty
     * @param cb        called with the resulting duration in minutes
     */
    public static void show(Activity a, String taskTitle, OnMinutes cb) {
        // A null parent means the layout's root params are not applied here; the dialog sizes the
        // view.
        View content = LayoutInflater.from(a).inflate(R.layout.dialog_custom_snooze, null, false);
        TextView task = content.findViewById(R.id.dlgCustomTask);
        if (taskTitle != null && !taskTitle.isEmpty()) {
            task.setText(taskTitle);
        } else {
            task.setVisibility(View.GONE);
        }
        EditText input = content.findViewById(R.id.inputHours);
        TextView error = content.findViewById(R.id.txtHoursError);

        AlertDialog dlg = new AlertDialog.Builder(a).setView(content).create();
        // Transparent window background; the layout draws its own.
        Window w = dlg.getWindow();
        if (w != null) w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        content.findViewById(R.id.btnHoursCancel).setOnClickListener(v -> dlg.dismiss());
        content.findViewById(R.id.btnHoursApply).setOnClickListener(v -> {
            int min = Hours.parseMinutes(input.getText().toString());
            // A negative result marks input that can't be parsed. Zero passes through, and
            // TaskActions.applySnooze ignores it.
            if (min < 0) {
                // Invalid input: keep the dialog open and show the error.
                error.setVisibility(View.VISIBLE);
                input.requestFocus();
                return;
            }
            // Dismiss before the callback so whatever the callback opens isn't stacked under this
            // dialog.
            dlg.dismiss();
            cb.onMinutes(min);
        });

        // The window is only attached after show(), so the keyboard mode, focus and showSoftInput
        // follow it.
        dlg.show();
        // Open the keyboard on the field.
        if (w != null) w.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        input.requestFocus();
        InputMethodManager imm =
            (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }
}

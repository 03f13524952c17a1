/*
 * Asks the user for a folder name in an input dialog, then creates that folder under parentPath.
 * execute shows a progress dialog and hands the work to a NewFolderTask, and the outcome is
 * forwarded to this object's callback. The no-argument Task constructor leaves contextRef unset,
 * so every step reaches the Activity through activityRef instead. showDialog must come first,
 * because execute reads the fullPath that the OK button sets through onNameEntered.
 */
package com.sellevex.estorage.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.model.NewFolderResponse;

import java.lang.ref.WeakReference;

public class NewFolderDialog extends Task<NewFolderResponse> {

    private String parentPath;
    private String fullPath;
    private WeakReference<Activity> activityRef;

    public NewFolderDialog(Activity activity, String parentPath) {
        activityRef = new WeakReference<>(activity);
        this.parentPath = parentPath;
    }

    public void showDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activityRef.get());
        dialogBuilder.setMessage(R.string.ent_f_name);

        LayoutInflater inflater = activityRef.get().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.plain_input, null);
        final EditText input = (EditText) dialogView.findViewById(R.id.myInput);
        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton(activityRef.get().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                input.clearFocus();
                onNameEntered(input.getText().toString());
            }
        });

        dialogBuilder.setNegativeButton(activityRef.get().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                input.clearFocus();
                dialog.cancel();
            }
        });
        // The dialog must be shown before getButton returns its buttons, so the OK button is
        // looked up only after show().
        final AlertDialog folderDialog = dialogBuilder.show();

        final Button okBtn = folderDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The field starts empty, so OK starts disabled and becomes usable only once text is
        // typed.
        okBtn.setEnabled(false);

        // Both callbacks apply the same rule: any non-empty text, even spaces only, enables OK,
        // and clearing the field disables it again.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (input.getText().toString().isEmpty()) {
                    okBtn.setEnabled(false);
                } else {
                    okBtn.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (input.getText().toString().isEmpty()) {
                    okBtn.setEnabled(false);
                } else {
                    okBtn.setEnabled(true);
                }
            }
        });

        // The keyboard is hidden on both dismiss and cancel, so it goes away whichever way the
        // dialog closes.
        folderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                hideKeyboard();
            }
        });

        folderDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                hideKeyboard();
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) activityRef.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = activityRef.get().getWindow().getCurrentFocus();
        if (v != null)
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // Besides hiding the current keyboard, this sets the window's soft input state to hidden,
        // so the keyboard does not reopen when focus returns to the Activity.
        activityRef.get().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void onNameEntered(String folderName) {
        // The name is appended without trimming or checks, e.g. parentPath "/docs" and "New" give
        // "/docs/New".
        fullPath = parentPath + "/" + folderName;
        this.execute();
    }

    @Override
    public void execute() {
        final ProgressDialog progress = new ProgressDialog(activityRef.get());
        progress.setMessage(activityRef.get().getString(R.string.Loading) + "...");
        progress.setIndeterminate(false);
        progress.setCancelable(true);
        progress.show();

        // The progress dialog is closed in this callback, so it stays up until NewFolderTask
        // reports.
        NewFolderTask newFolderTask = new NewFolderTask(activityRef.get(), fullPath);
        newFolderTask.setCallback(new Callback<NewFolderResponse>() {
            @Override
            public void onResult(String message, Exception e, NewFolderResponse result) {
                progress.dismiss();

                if (callback != null) {
                    // A transport failure without a response becomes a response whose errmsg is
                    // the exception message. The caller always gets null message and exception,
                    // and reads errors from result.errmsg. When neither a result nor an exception
                    // arrives, null is forwarded.
                    if (result == null && e != null) {
                        result = new NewFolderResponse();
                        result.errmsg = e.getMessage();
                    }
                    callback.onResult(null, null, result);
                }
            }
        });
        newFolderTask.execute();
    }
}

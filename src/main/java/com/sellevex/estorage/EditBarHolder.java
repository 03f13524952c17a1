/*
 * Holds one edit bar's edit, done and cancel image buttons and their text titles, found by fixed
 * ids either in an Activity or under a given View, and switches which of them show. Each mode
 * method shows one button-and-title pair and hides others through showButton and hideButton, which
 * keep a button's enabled state in step with its visibility.
 */
package com.sellevex.estorage;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afteroffice.estorage.R;

public class EditBarHolder {
    public ImageButton getEditButton() {
        return editButton;
    }

    public ImageButton getDoneButton() {
        return doneButton;
    }

    private ImageButton doneButton;
    private ImageButton cancelButton;

    public ImageButton getCancelButton() {
        return cancelButton;
    }

    public TextView getCancelText() {
        return cancelText;
    }

    private TextView editText;
    private TextView doneText;
    private TextView cancelText;
    private ImageButton editButton;

    /**
     * Looks the controls up in the activity's view hierarchy; an id that is not found leaves its
     * field null, and a later show or hide call on that pair then throws NullPointerException.
     */
    public EditBarHolder(Activity activity) {
        editButton = (ImageButton) activity.findViewById(R.id.editButton);
        doneButton = (ImageButton) activity.findViewById(R.id.doneButton);
        cancelButton = (ImageButton) activity.findViewById(R.id.cancelButton);
        editText = (TextView) activity.findViewById(R.id.txtEdit);
        doneText = (TextView) activity.findViewById(R.id.txtDone);
        cancelText = (TextView) activity.findViewById(R.id.txtCancel);
    }

    /**
     * Same lookup as the Activity constructor, but it searches only the given view and its
     * descendants.
     */
    public EditBarHolder(View view) {
        editButton = (ImageButton) view.findViewById(R.id.editButton);
        doneButton = (ImageButton) view.findViewById(R.id.doneButton);
        cancelButton = (ImageButton) view.findViewById(R.id.cancelButton);
        editText = (TextView) view.findViewById(R.id.txtEdit);
        doneText = (TextView) view.findViewById(R.id.txtDone);
        cancelText = (TextView) view.findViewById(R.id.txtCancel);
    }

    public void showButton(ImageButton button, TextView txtTitle) {
        button.setEnabled(true);
        button.setVisibility(View.VISIBLE);
        button.invalidate();
        txtTitle.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the button's space in the layout, so the other controls do not shift;
     * disabling it as well stops it taking clicks while hidden.
     */
    public void hideButton(ImageButton button, TextView txtTitle) {
        button.setEnabled(false);
        button.setVisibility(View.INVISIBLE);
        button.invalidate();
        txtTitle.setVisibility(View.INVISIBLE);
    }

    public void showEditMode() {
        showButton(editButton, editText);
        hideButton(doneButton, doneText);
        hideButton(cancelButton, cancelText);
    }

    /**
     * Leaves the cancel pair untouched, so cancel stays as it was before this call, shown or
     * hidden.
     */
    public void showDoneMode() {
        showButton(doneButton, doneText);
        hideButton(editButton, editText);
    }

    public void showCancelMode() {
        showButton(cancelButton, cancelText);
        hideButton(doneButton, doneText);
        hideButton(editButton, editText);
    }
}

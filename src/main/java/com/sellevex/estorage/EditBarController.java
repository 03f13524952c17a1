package com.sellevex.estorage;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afteroffice.estorage.R;

/**
 * Views are kept in static fields, so one edit bar is bound at a time and each bindViews call
 * replaces the earlier references. Until bindViews runs, the show and hide methods get null views.
 */
public class EditBarController {
    private static TextView editText;
    private static TextView doneText;
    private static TextView cancelText;
    private static ImageButton editButton;

    public static ImageButton getEditButton() {
        return editButton;
    }

    public static ImageButton getDoneButton() {
        return doneButton;
    }

    private static ImageButton doneButton;
    private static ImageButton cancelButton;

    /**
     * Intializes all UI controls associated with this controller
     * @param activity Activity holding the controls
     */
    public static void bindViews(Activity activity) {
        // findViewById returns null when the id is not in the activity's current layout. That null
        // is stored and only fails later, when a show or hide call uses it.
        editButton = (ImageButton) activity.findViewById(R.id.editButton);
        doneButton = (ImageButton) activity.findViewById(R.id.doneButton);
        cancelButton = (ImageButton) activity.findViewById(R.id.cancelButton);
        editText = (TextView) activity.findViewById(R.id.txtEdit);
        doneText = (TextView) activity.findViewById(R.id.txtDone);
        cancelText = (TextView) activity.findViewById(R.id.txtCancel);
    }

    /**
     * Shows the button and its associated title.
     * @param button Image Button
     * @param txtTitle Title associated with the button
     */
    public static void showButton(ImageButton button, TextView txtTitle) {
        // Enabled state changes together with visibility, so the button is enabled exactly when it
        // is shown.
        button.setEnabled(true);
        button.setVisibility(View.VISIBLE);
        button.invalidate();
        txtTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the button and its associated title.
     * @param button Image Button
     * @param txtTitle Title associated with the button
     */
    public static void hideButton(ImageButton button, TextView txtTitle) {
        button.setEnabled(false);
        // INVISIBLE, unlike GONE, keeps the button's layout space, so the bar's layout does not
        // shift when buttons are hidden.
        button.setVisibility(View.INVISIBLE);
        button.invalidate();
        txtTitle.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows edit button and associated title. Hides all others.
     */
    public static void showEditMode() {
        showButton(editButton, editText);
        hideButton(doneButton, doneText);
        hideButton(cancelButton, cancelText);
    }

    /**
     * Shows done button and associated title. Hides the edit button.
     */
    public static void showDoneMode() {
        // Leaves the cancel button and its title as they were.
        showButton(doneButton, doneText);
        hideButton(editButton, editText);
    }

    /**
     * Hides all the buttons and their associated titles.
     */
    public static void hideAll() {
        hideButton(cancelButton, cancelText);
        hideButton(doneButton, doneText);
        hideButton(editButton, editText);
    }
}

/*
 * Finds the top bar's views through the wrapped activity on every call, so it only works once that
 * activity's layout holds the bar. It changes their visibility for the root, folder and selection
 * states. showRootBar and showFolderBar touch only the back button. Selection mode hides the
 * action button and its label, and exitSelectionMode shows them again through the activity it is
 * given.
 */
package com.sellevex.estorage.widgets;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afteroffice.estorage.R;

/**
 * The bar at the top of a screen (layout edit_bar): a back button on the left, a menu button, the
 * title, and an action button on the right with its label, which Explorer uses to select items.
 */
public class ToolbarHelper {
    /**
     * No view is cached; each getter looks its view up again.
     */
    private final Activity activity;

    public ToolbarHelper(Activity activity) {
        this.activity = activity;
    }

    public ImageButton getBackButton() {
        return (ImageButton) activity.findViewById(R.id.cancelButton);
    }

    public ImageButton getMenuButton() {
        return (ImageButton) activity.findViewById(R.id.menuButton);
    }

    public ImageButton getActionButton() {
        return (ImageButton) activity.findViewById(R.id.editButton);
    }

    /** The action button's label. */
    public TextView getHeaderText() {
        return (TextView) activity.findViewById(R.id.txtEdit);
    }

    public TextView getTitleView() {
        return (TextView) activity.findViewById(R.id.toolbarTitle);
    }

    /** A plain bar: back button, title and action button shown. */
    public void setupToolbar() {
        showFolderBar();
        getTitleView().setVisibility(View.VISIBLE);
        getActionButton().setVisibility(View.VISIBLE);
    }

    /** At the root there is nothing to go back to. */
    public void showRootBar() {
        getBackButton().setVisibility(View.INVISIBLE);
    }

    public void showFolderBar() {
        getBackButton().setVisibility(View.VISIBLE);
    }

    /** While items are selected the action button and its label give way to the footer's buttons. */
    public void enterSelectionMode(ImageButton actionButton, TextView label) {
        actionButton.setVisibility(View.INVISIBLE);
        label.setVisibility(View.INVISIBLE);
        // Selection mode always shows the back button, even after showRootBar hid it, and
        // exitSelectionMode does not hide it again.
        showFolderBar();
    }

    public void exitSelectionMode(Activity activity) {
        // Uses the activity it is passed, not the field, with the same ids as getActionButton and
        // getHeaderText.
        activity.findViewById(R.id.editButton).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.txtEdit).setVisibility(View.VISIBLE);
    }
}

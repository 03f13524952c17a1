/*
 * Wires the shared bottom menu so its five buttons open Explorer, UploadFile, LocalActivity,
 * ContactAppInfo or UserSettings. The handlers capture the activity given to the constructor and
 * use its runtime type to skip reopening the current screen and to decide whether to finish it
 * first. Explorer stays open beneath the four other screens, while any other host is finished when
 * the user leaves it.
 */
package com.sellevex.estorage;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.photos.UploadFile;
import com.sellevex.estorage.service.PermissionHelper;
import com.sellevex.estorage.util.SessionPrefs;

/**
 * A common menu provides navigation using imagebutton icons to the Storage,
 * Upload, Local, Contacts, and Settings sections.
 */
public class NavigationBar {

    /**
     * Sets the onClickListeners to launch appropriate activity.
     *
     * @param activity the activity hosting the menu
     */
    public NavigationBar(final Activity activity) {
        // The host layout must contain all five button ids; a missing one makes findViewById
        // return null and the constructor throw NullPointerException.
        activity.findViewById(R.id.btnStorage).setOnClickListener(new View.OnClickListener() {
            // Unlike the other buttons, this one never checks the host type: it always finishes
            // the host, Explorer included, and starts Explorer again.
            public void onClick(View v) {
                // The language and task flags apply only when getMissingPermissions returns null.
                // Any other result opens Explorer with NO_ANIMATION.
                if (PermissionHelper.getMissingPermissions(activity, PermissionHelper.STORAGE_PERMISSIONS) == null) {
                    Intent intent = new Intent(activity, Explorer.class);
                    // setFlags replaces any earlier value, so this NO_ANIMATION is overwritten by
                    // the task flags or REORDER_TO_FRONT below.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    if (SessionPrefs.isLanguageChanged(activity)) {
                        // The language flag is cleared before launching, so only the first storage
                        // tap after a language change rebuilds the task; later taps take the
                        // reorder branch.
                        SessionPrefs.setLanguageChanged(activity, false);
                        // NEW_TASK with CLEAR_TASK discards every activity in the current task and
                        // starts Explorer as its new root.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.finish();
                        activity.startActivity(intent);
                    } else {
                        // REORDER_TO_FRONT brings an existing Explorer instance forward instead of
                        // creating another one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        activity.finish();
                        activity.startActivity(intent);
                    }
                }
                else {
                    Intent intent = new Intent(activity, Explorer.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activity.finish();
                    activity.startActivity(intent);
                }
            }
        });

        activity.findViewById(R.id.btnUpload).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the button for the screen already shown does nothing.
                if (!(activity instanceof UploadFile)) {
                    Intent intent = new Intent(activity, UploadFile.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // Explorer is not finished, so back from the new screen returns to it; any
                    // other host is closed, so back skips over it.
                    if (!(activity instanceof Explorer)) {
                        activity.finish();
                    }
                    activity.startActivity(intent);
                }
            }
        });
        activity.findViewById(R.id.btnLocal).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!(activity instanceof LocalActivity)) {
                    Intent intent = new Intent(activity, LocalActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    if (!(activity instanceof Explorer)) {
                        activity.finish();
                    }
                    activity.startActivity(intent);
                }
            }
        });
        activity.findViewById(R.id.btnContact).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!(activity instanceof ContactAppInfo)) {
                    Intent intent = new Intent(activity, ContactAppInfo.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    if (!(activity instanceof Explorer)) {
                        activity.finish();
                    }
                    activity.startActivity(intent);
                }
            }
        });
        activity.findViewById(R.id.btnSettingMenu).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!(activity instanceof UserSettings)) {
                    Intent intent = new Intent(activity, UserSettings.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    if (!(activity instanceof Explorer)) {
                        activity.finish();
                    }
                    activity.startActivity(intent);
                }
            }
        });
    }
}

/*
 * Button handler for choosing a file. Without all-files access it shows an explanatory dialog
 * whose positive button uses AllFilesAccessListener. With access it launches ACTION_OPEN_DOCUMENT
 * for any openable type, and the activity receives the chosen document through its activity
 * result.
 */
package com.brinonex;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

/**
 * Asks for all-files access when it is missing; otherwise opens the system
 * document picker, whose result arrives with the request code offset by 10.
 */
public final class OpenFileClickListener implements View.OnClickListener {
    public final LauncherActivity activity;

    /**
     * The caller's code; the picker starts with this value plus 10, so a request code of 1 comes
     * back as 11.
     */
    public final int requestCode;

    public OpenFileClickListener(LauncherActivity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void onClick(View view) {
        // Access is checked on every click, and this branch returns without opening the picker, so
        // the user must click again after granting access.
        if (!Installer.hasAllFilesAccess(activity)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle("Allow file access").setMessage("To read the game files from anywhere on this device, Liberty Recompiled needs access to all files. Android opens the setting next; enable it and come back.\n\nWithout it, copy the files into Android/data/" + activity.getPackageName() + "/files/install/ instead.").setPositiveButton("Open setting", new AllFilesAccessListener(activity)).setNegativeButton("Cancel", null).show();
            return;
        }
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.setType("*/*");
        try {
            activity.startActivityForResult(picker, requestCode + 10);
        } catch (Exception e) {
            activity.showMessage("No file picker is available on this device.");
        }
    }
}

/*
 * Dialog button handler that sends any button press to Installer.requestAllFilesAccess for the
 * stored activity, without checking which button was pressed.
 */
package com.brinonex;

import android.content.DialogInterface;

public final class AllFilesAccessListener implements DialogInterface.OnClickListener {
    public final LauncherActivity activity;

    public AllFilesAccessListener(LauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Installer.requestAllFilesAccess(activity);
    }
}

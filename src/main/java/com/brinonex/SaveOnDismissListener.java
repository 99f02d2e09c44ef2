/*
 * When the touch-settings dialog closes without a successful save, reopens TouchSettings from the
 * panel's ini path, as the panel's constructor first did.
 */
package com.brinonex;

import android.content.DialogInterface;

public final class SaveOnDismissListener implements DialogInterface.OnDismissListener {

    public final TouchSettingsPanel editor;

    public SaveOnDismissListener(TouchSettingsPanel editor) {
        this.editor = editor;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (!editor.saved) {
            TouchSettings.openSettings(editor.iniPath);
        }
    }
}

/*
 * Handles the touch-settings dialog's buttons for a TouchSettingsPanel: action 0 restores the
 * adaptive defaults, and any other action saves. Reset only changes the panel's in-memory values
 * and rebuilds the dialog content. Save writes the two launcher keys, then the touch settings, and
 * marks the panel saved before dismissing it.
 */
package com.brinonex;

import app.launcher.LauncherSettings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class EditorClickListener implements View.OnClickListener {

    public final int action;
    public final TouchSettingsPanel editor;

    public EditorClickListener(TouchSettingsPanel editor, int action) {
        this.action = action;
        this.editor = editor;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
        case 0:
            TouchSettings.resetControls(true);
            // These are the same "on" and "context" defaults the panel's constructor falls back
            // to; the content is rebuilt afterwards so the spinners show them.
            editor.touchControlsMode = "on";
            editor.gameLayoutMode = "context";
            editor.dialogContent.removeAllViews();
            editor.dialogContent.addView(editor.buildContent(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            editor.toast("Adaptive layout restored. Select Save to keep it.");
            return;
        default:
            // While the game runs, saving is refused and the dialog stays open.
            if (editor.gameRunning.getAsBoolean()) {
                editor.toast("Change controls in the running game's menu.");
                return;
            }
            try {
                Map<String, String> map = new LinkedHashMap<String, String>();
                map.put("touch_controls", editor.touchControlsMode);
                map.put("gta4_touch_layout", editor.gameLayoutMode);
                LauncherSettings.writeSettings(editor.baseDir, map);
                // If saveSettings fails, the two launcher keys above are already written, and the
                // failure reaches the user as a toast through the catch below.
                if (!TouchSettings.saveSettings()) {
                    throw new IOException("could not save the layout");
                }
                // This is set before dismiss so SaveOnDismissListener sees it and does not reopen
                // the settings file.
                editor.saved = true;
                editor.dialog.dismiss();
                editor.toast("Controls saved. Select Play to use them.");
                return;
            } catch (IOException error) {
                editor.toast("Save error: " + error.getMessage());
                return;
            }
        }
    }
}

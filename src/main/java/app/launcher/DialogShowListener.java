/*
 * When the touch settings dialog is shown, installs EditorClickListener instances on its neutral
 * (mode 0) and positive (mode 1) buttons. The buttons are fetched only at this point, from the
 * dialog that is being shown.
 */
package app.launcher;

import android.content.DialogInterface;

import com.brinonex.EditorClickListener;
import com.brinonex.TouchSettingsPanel;

public final class DialogShowListener implements DialogInterface.OnShowListener {
   public final TouchSettingsPanel panel;

   public DialogShowListener(TouchSettingsPanel panel) {
      this.panel = panel;
   }

   @Override
   public final void onShow(DialogInterface dialogInterface) {
      panel.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new EditorClickListener(panel, 0));
      panel.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new EditorClickListener(panel, 1));
   }
}

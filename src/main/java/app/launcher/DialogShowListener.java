package app.launcher;

import android.content.DialogInterface;

import com.brinonex.EditorClickListener;
import com.brinonex.TouchSettingsPanel;

public final class DialogShowListener implements DialogInterface.OnShowListener {
   public final TouchSettingsPanel dialog;

   public DialogShowListener(TouchSettingsPanel dialog) {
      this.dialog = dialog;
   }

   @Override
   public final void onShow(DialogInterface dialogInterface) {
      TouchSettingsPanel panel = this.dialog;
      // -3 is the neutral button, -1 the positive one.
      panel.dialog.getButton(-3).setOnClickListener(new EditorClickListener(panel, 0));
      panel.dialog.getButton(-1).setOnClickListener(new EditorClickListener(panel, 1));
   }
}

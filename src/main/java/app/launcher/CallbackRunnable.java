/*
 * Runnable that, in mode 0, rebuilds a SettingsPanel's content and otherwise dismisses a Dialog;
 * the target must match the type its mode casts to.
 */
package app.launcher;

import android.app.Dialog;
import android.view.KeyEvent;

public final class CallbackRunnable implements Runnable {
   public final int mode;
   public final KeyEvent.Callback target;

   public CallbackRunnable(KeyEvent.Callback target, int mode) {
      this.mode = mode;
      this.target = target;
   }

   @Override
   public final void run() {
      switch(this.mode) {
         case 0:
            ((SettingsPanel)this.target).rebuildContent();
            break;
         default:
            ((Dialog)this.target).dismiss();
      }
   }
}

/*
 * Runnable that resizes the host's selected control by a fixed step: mode 0 shrinks it by 0.92 and
 * any other mode grows it by 1.08. One step each way gives 0.9936, not exactly 1.
 */
package app.launcher;

import com.brinonex.TouchLayoutView;

public final class ZoomRunnable implements Runnable {
   public final int mode;
   public final TouchLayoutView host;

   public ZoomRunnable(TouchLayoutView host, int mode) {
      this.mode = mode;
      this.host = host;
   }

   @Override
   public final void run() {
      switch(this.mode) {
         case 0:
            this.host.resizeSelected(0.92F);
            break;
         default:
            this.host.resizeSelected(1.08F);
      }

   }
}

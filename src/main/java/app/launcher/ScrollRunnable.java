/*
 * Runnable that scrolls the ScrollView vertically to the offset given at construction, always at
 * horizontal offset 0; it can be posted to restore a position later.
 */
package app.launcher;

import android.widget.ScrollView;

public final class ScrollRunnable implements Runnable {
   public final ScrollView scrollView;
   public final int scrollY;

   public ScrollRunnable(ScrollView scrollView, int scrollY) {
      this.scrollView = scrollView;
      this.scrollY = scrollY;
   }

   @Override
   public final void run() {
      this.scrollView.scrollTo(0, this.scrollY);
   }
}

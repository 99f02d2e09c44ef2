/*
 * Pads the settings panel by the window's system insets and queues a content rebuild whenever that
 * padding changes. On API 30 and newer it uses the combined system-bar and display-cutout insets.
 * Older versions use only the cutout's safe insets, or zeros when there is no cutout.
 */
package app.launcher;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
   public final SettingsPanel view;

   public InsetsListener(SettingsPanel view) {
      this.view = view;
   }

   @Override
   public final WindowInsets onApplyWindowInsets(View listenerView, WindowInsets insets) {
      int left;
      int top;
      int right;
      int bottom;
      // Pre-R devices get no system-bar padding here, only cutout padding.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
         Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
         left = bars.left;
         top = bars.top;
         right = bars.right;
         bottom = bars.bottom;
      } else if (insets.getDisplayCutout() == null) {
         bottom = 0;
         right = 0;
         top = 0;
         left = 0;
      } else {
         left = insets.getDisplayCutout().getSafeInsetLeft();
         top = insets.getDisplayCutout().getSafeInsetTop();
         right = insets.getDisplayCutout().getSafeInsetRight();
         bottom = insets.getDisplayCutout().getSafeInsetBottom();
      }

      // Only re-apply the padding (and queue a rebuild) when an inset actually changed.
      if (view.getPaddingLeft() != left || view.getPaddingTop() != top || view.getPaddingRight() != right || view.getPaddingBottom() != bottom) {
         view.setPadding(left, top, right, bottom);
         // The rebuild is posted, so it runs after this inset dispatch returns rather than during
         // it; unchanged insets never trigger it, which avoids repeated rebuilds.
         view.post(new CallbackRunnable(view, 0));
      }

      // The insets are returned unconsumed, so child views still receive them.
      return insets;
   }
}

/*
 * Static wrappers around platform calls that need API 30 or newer, so callers must check the
 * version first. They cover the last exit reasons for a package (up to 16, for any pid via 0),
 * turning off decor fitting of system windows, and switching system bars between swipe-to-show
 * transient bars and the default behaviour.
 */
package app.launcher;

import android.app.ActivityManager;
import android.view.Window;
import android.view.WindowInsetsController;

import java.util.List;

public abstract class SystemBarsHelper {
   public static List getExitReasons(ActivityManager manager, String packageName) {
      return manager.getHistoricalProcessExitReasons(packageName, 0, 16);
   }

   public static void disableFitsSystemWindows(Window window) {
      window.setDecorFitsSystemWindows(false);
   }

   public static void setTransientBarsBySwipe(WindowInsetsController controller) {
      controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
   }

   public static void setDefaultBarsBehavior(WindowInsetsController controller) {
      controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
   }
}

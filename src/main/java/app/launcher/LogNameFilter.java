/*
 * Filename filter whose rule depends on mode. Modes 0 and 1 both accept names that start with
 * "crash-" and end in ".txt", mode 2 accepts names starting with "debug-", and any other mode
 * accepts names ending in ".so". The directory argument is not used.
 */
package app.launcher;

import java.io.File;
import java.io.FilenameFilter;

public final class LogNameFilter implements FilenameFilter {
   public final int mode;

   public LogNameFilter(int mode) {
      this.mode = mode;
   }

   @Override
   public final boolean accept(File dir, String name) {
      boolean matches = false;
      switch (this.mode) {
         case 0:
            if (name.startsWith("crash-") && name.endsWith(".txt")) {
               matches = true;
            }
            return matches;
         case 1:
            if (name.startsWith("crash-") && name.endsWith(".txt")) {
               matches = true;
            }
            return matches;
         case 2:
            return name.startsWith("debug-");
         default:
            return name.endsWith(".so");
      }
   }
}

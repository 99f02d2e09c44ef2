/*
 * Accepts only regular files whose name ends in ".log"; a directory with that suffix is rejected.
 */
package app.launcher;

import java.io.File;
import java.io.FileFilter;

public final class LogFileFilter implements FileFilter {
   @Override
   public final boolean accept(File file) {
      return file.isFile() && file.getName().endsWith(".log");
   }
}

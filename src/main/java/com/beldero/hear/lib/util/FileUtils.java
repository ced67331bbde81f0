/*
 * Deletes a file or directory tree depth-first; the result reflects only the top-level delete.
 */
package com.beldero.hear.lib.util;

import java.io.File;

public final class FileUtils {

  public static boolean deleteRecursively(File file) {
    if (file == null) return false;
    File[] files = file.listFiles();
    if (files != null) {
      for (File f : files) {
        deleteRecursively(f);
      }
    }
    return file.delete();
  }
}

/*
 * Runnable that deletes leftover files from the external storage root. It works only when every
 * permission from GlobalData.getRequiredPermissions() is granted. Only files whose names start
 * with the device name or simple device name are deleted. The directory itself is deleted if
 * nothing is left. Any exception is caught and logged with the tag of the GlobalData passed in.
 */
package app.marker;

import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.Devices;

import java.io.File;

public final class TempFileCleaner implements Runnable {
  public final GlobalData globalData;

  public TempFileCleaner(GlobalData globalData) {
    this.globalData = globalData;
  }

  @Override
  public void run() {
    try {
      GlobalData data = GlobalData.getInstance();
      // External storage is only used when all required permissions are granted
      boolean permissionsGranted = true;
      // The loop stops at the first permission not granted, and the whole cleanup is then skipped.
      for (String permission : GlobalData.getRequiredPermissions()) {
        if (ContextCompat.checkSelfPermission(data.context, permission) != PackageManager.PERMISSION_GRANTED) {
          permissionsGranted = false;
          break;
        }
      }

      String pathToDeleteFrom = null;
      if (permissionsGranted) {
        File file =
            new File(Environment.getExternalStorageDirectory() + File.separator);
        // The path is used only if the directory could be created or already exists.
        if (file.mkdirs() || file.exists()) {
          pathToDeleteFrom = file.toString();
        }
      }

      if (pathToDeleteFrom != null) {
        final File directory = new File(pathToDeleteFrom);
        for (File child : directory.listFiles()) {
          // A file matches if its name starts with either device name, e.g. the full name or the
          // simple one.
          if (child.getName().startsWith(Devices.getName()) || child.getName().startsWith(Devices.getSimpleName())) {
            child.delete();
          }
        }
        File[] files = directory.listFiles();
        // A null or empty listing after the deletions leads to deleting the directory.
        if (files == null ||  files.length == 0) {
          directory.delete();
        }
      }
    } catch (Exception e) {
      Log.error(globalData.tag, "Error deleting temp files");
      e.printStackTrace();
    }
  }
}

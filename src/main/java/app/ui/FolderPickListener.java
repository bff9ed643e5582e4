/*
 * Sits between a folder view and the caller's listener. It saves the folder to reopen as the last
 * browsing path in settings, then passes the file on to the caller.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;

import com.brilanex.app_sdk.data.SettingsHelper;

import java.io.File;

public final class FolderPickListener implements FolderView.FolderItemListener {

    public final Dialog dialog;
    public final FolderView.FolderItemListener callback;

    public FolderPickListener(AlertDialog _dialog, FolderView.FolderItemListener _callback) {
        dialog = _dialog;
        callback = _callback;
    }

    @Override
    public final void onDirectoryUnreadable(File dir) {
        // The root has no parent, so it is kept itself.
        File folder = dir.getParentFile() != null ? dir.getParentFile() : dir;
        SettingsHelper.getInstance().setLastBrowsingPath(folder.getAbsolutePath());
        // An unreadable directory reaches the caller through onFileClick, and the dialog stays
        // open.
        callback.onFileClick(dir);
    }

    @Override
    public final void onFileClick(File file) {
        dialog.dismiss();
        // Saves the clicked file's parent folder, after dismissing, so the next browse starts
        // there.
        SettingsHelper.getInstance().setLastBrowsingPath(file.getParentFile().getAbsolutePath());
        callback.onFileClick(file);
    }
}

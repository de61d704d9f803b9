/*
 * Commits the editor synchronously, then tells the backup manager that app data changed so a
 * backup is scheduled. The backup flag is not consulted.
 */
package com.dalnerel.yellowandwhitepages.location.util;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.dalnerel.yellowandwhitepages.location.util.base.SharedPreferenceSaver;

/**
 * The Froyo implementation of the SharedPreferenceSaver. Commits, and notifies the BackupManager.
 */
public class FroyoSharedPreferenceSaver extends SharedPreferenceSaver {

    protected BackupManager backupManager;

    public FroyoSharedPreferenceSaver(Context context) {
        super(context);
        backupManager = new BackupManager(context);
    }

    @Override
    public void savePreferences(SharedPreferences.Editor editor, boolean backup) {
        // commit runs before dataChanged, so a backup taken afterwards sees the new values.
        editor.commit();
        backupManager.dataChanged();
    }
}

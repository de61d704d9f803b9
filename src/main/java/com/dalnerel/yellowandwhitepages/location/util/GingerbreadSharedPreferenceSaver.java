package com.dalnerel.yellowandwhitepages.location.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Gingerbread implementation of the SharedPreferenceSaver. Simply calls apply(), and notifies the
 * BackupManager.
 * 
 */
public class GingerbreadSharedPreferenceSaver extends FroyoSharedPreferenceSaver {

    public GingerbreadSharedPreferenceSaver(Context context) {
        super(context);
    }
    
    /**
     * Apply the preferences asynchronously, and then notify the BackupManager.
     */
    @Override
    public void savePreferences(SharedPreferences.Editor editor, boolean commit) {
        // apply() updates the in-memory values at once and writes to disk in the background, so
        // the caller never blocks.
        editor.apply();
        // Asks the inherited BackupManager to schedule a backup of the changed preferences.
        backupManager.dataChanged();
    }
    
}

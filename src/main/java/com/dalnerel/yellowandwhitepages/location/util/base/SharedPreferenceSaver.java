package com.dalnerel.yellowandwhitepages.location.util.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Abstract base class that can be extended to save shared preferences in the way each platform
 * release allows (commit, apply, backup).
 */
public abstract class SharedPreferenceSaver {

    /** The subclasses that ask for backups build their BackupManager from the context. */
    protected SharedPreferenceSaver(Context context) {
    }

    /**
     * Saves the editor's changes. Every implementation ignores the flag.
     */
    public abstract void savePreferences(SharedPreferences.Editor editor, boolean backup);
}

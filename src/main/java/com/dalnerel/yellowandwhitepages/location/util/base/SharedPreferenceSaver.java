package com.dalnerel.yellowandwhitepages.location.util.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Abstract base class that can be extended to save shared preferences in the way each platform
 * release allows (commit, apply, backup).
 */
public abstract class SharedPreferenceSaver {

    protected Context context;

    protected SharedPreferenceSaver(Context context) {
        this.context = context;
    }

    /**
     * Saves the editor's changes; backup asks for them to be backed up where the platform can.
     */
    public abstract void savePreferences(SharedPreferences.Editor editor, boolean backup);
}

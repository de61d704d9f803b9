package com.dalnerel.yellowandwhitepages.location.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalnerel.yellowandwhitepages.location.util.base.SharedPreferenceSaver;

/**
 * The Legacy (pre-Froyo) implementation of the SharedPreferenceSaver. This
 * ignores the fact that the BackupManager is unavailable, so data does not get
 * backed up.
 * 
 */
public class LegacySharedPreferenceSaver extends SharedPreferenceSaver {

  public LegacySharedPreferenceSaver(Context context) {
    super(context);
  }

  /* Legacy edit.commit() */
  @Override
  public void savePreferences(SharedPreferences.Editor editor, boolean commit) {
    // commit() writes synchronously on the calling thread, whatever the commit flag says, and no
    // backup is requested.
    editor.commit();
  }

}

// Stand-in for the social sign-in SDK class com.facebook.android.Facebook: holds the session
// of one app id. Authorizing grants it at once; no dialog, activity or network is used.
package com.facebook.android;

import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public class Facebook {

    private static final String TAG = "Facebook";

    private final String appId;
    private String accessToken = null;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public boolean isSessionValid() {
        return accessToken != null;
    }

    /** Grants the session for the permissions. */
    void authorize(String[] permissions) {
        accessToken = appId + ":" + System.currentTimeMillis();
        Log.i(TAG, "authorized app " + appId + " for " + Arrays.toString(permissions));
    }

    /** Authorization ends inside authorize, so no activity result is ever waited for. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "authorizeCallback " + requestCode + "/" + resultCode + ": nothing pending");
    }
}

// Stand-in for the social sign-in SDK class com.facebook.android.Facebook: holds the session
// of one app id. Authorizing grants it at once; no dialog, activity or network is used. The
// user stays signed in: the session is kept for the app id, for every connector of the process.
package com.facebook.android;

import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Facebook {

    private static final String TAG = "Facebook";

    private static final Map<String, String> accessTokens = new HashMap<String, String>();

    private final String appId;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public boolean isSessionValid() {
        return accessTokens.containsKey(appId);
    }

    /** Grants the session for the permissions. */
    void authorize(String[] permissions) {
        accessTokens.put(appId, appId + ":" + System.currentTimeMillis());
        Log.i(TAG, "authorized app " + appId + " for " + Arrays.toString(permissions));
    }

    /** Authorization ends inside authorize, so no activity result is ever waited for. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "authorizeCallback " + requestCode + "/" + resultCode + ": nothing pending");
    }
}

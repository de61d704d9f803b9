// Stand-in for the social sign-in SDK class com.facebook.android.Facebook: holds the session
// of one app id. Authorizing grants it at once; no dialog, activity or network is used. The
// user stays signed in: the session is kept for the app id, for every connector of the process.
package com.facebook.android;

import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Facebook {

    private static final String TAG = "Facebook";

    /** The app ids signed in. */
    private static final Set<String> sessions = new HashSet<String>();

    private final String appId;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public boolean isSessionValid() {
        // Unlike the SDK, which checks the access token and its expiry, validity here is only the
        // app id's membership in the static set.
        return sessions.contains(appId);
    }

    /** Grants the session for the permissions. */
    void authorize(String[] permissions) {
        sessions.add(appId);
        Log.i(TAG, "authorized app " + appId + " for " + Arrays.toString(permissions));
    }

    /** Authorization ends inside authorize, so no activity result is ever waited for. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "authorizeCallback " + requestCode + "/" + resultCode + ": nothing pending");
    }
}

// Stand-in for the social sign-in SDK helper com.facebook.android.FacebookConnector: logs in
// with the given permissions (succeeding at once) and posts to the user's wall (logged).
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class FacebookConnector {

    private static final String TAG = "FacebookConnector";

    private final Facebook facebook;
    private final String[] permissions;

    public FacebookConnector(String appId, Activity activity, Context context, String[] permissions) {
        this.facebook = new Facebook(appId);
        this.permissions = permissions;
    }

    public Facebook getFacebook() {
        return facebook;
    }

    /** Authorizes, then tells the SessionEvents listeners. */
    public void login() {
        // Grants at once, whereas the SDK helper opens a login dialog and reports success only
        // after the user accepts.
        facebook.authorize(permissions);
        SessionEvents.onLoginSuccess();
    }

    public void postMessageOnWall(String message) throws Exception {
        if (!facebook.isSessionValid()) {
            throw new Exception("not logged in");
        }
        Log.i(TAG, "wall post: " + message);
    }
}

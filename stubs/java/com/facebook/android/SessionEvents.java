// Stand-in for the social sign-in SDK helper com.facebook.android.SessionEvents: tells the
// registered listeners about login results. Listeners stay registered until removed.
package com.facebook.android;

import java.util.ArrayList;
import java.util.List;

public class SessionEvents {

    private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();

    public interface AuthListener {
        void onAuthSucceed();

        void onAuthFail(String error);
    }

    public static void addAuthListener(AuthListener listener) {
        authListeners.add(listener);
    }

    public static void removeAuthListener(AuthListener listener) {
        authListeners.remove(listener);
    }

    /**
     * Only success is announced: nothing here calls onAuthFail, unlike the SDK helper's
     * onLoginError.
     */
    static void onLoginSuccess() {
        for (AuthListener listener : new ArrayList<AuthListener>(authListeners)) {
            listener.onAuthSucceed();
        }
    }
}

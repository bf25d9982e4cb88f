// Stand-in for the analytics service's client, which no registry serves: sign-ins are only
// written to the log.
package com.umeng.analytics;

import android.util.Log;

public final class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    private MobclickAgent() {
    }

    /** Records that the user with this id signed in (logged at INFO level). */
    public static void onProfileSignIn(String userId) {
        Log.i(TAG, "profile sign-in: " + userId);
    }
}

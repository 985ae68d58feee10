// Stand-in for SocialSdk's LoginManager (com.zfy.social.core.manager), which no registry here serves. Neither
// WeChat nor QQ is installed here, so login() reports failure (state 3) with error 102, "not installed", which
// the app shows as such; it never yields an auth code or token.
package com.zfy.social.core.manager;

import android.app.Activity;
import android.content.Context;

import com.zfy.social.core.listener.OnLoginStateListener;
import com.zfy.social.core.model.LoginResult;
import com.zfy.social.core.model.SocialError;

import java.lang.ref.WeakReference;

public final class LoginManager {
    /** The Activity last given to clearAllToken, handed back in onState (the app calls it just before login). */
    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);

    private LoginManager() {
    }

    public static void clearAllToken(Context context) {
        lastActivity = new WeakReference<>(context instanceof Activity ? (Activity) context : null);
    }

    public static void clear() {
    }

    public static void login(int target, OnLoginStateListener listener) {
        LoginResult result = new LoginResult(LoginResult.STATE_FAIL, target);
        result.error = new SocialError(SocialError.CODE_NOT_INSTALL, "the app for target " + target + " is not installed");
        listener.onState(lastActivity.get(), result);
    }
}

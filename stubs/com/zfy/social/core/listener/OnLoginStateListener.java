// Stand-in for SocialSdk (com.zfy.social.core.listener), which no registry here serves: sign-in result callback.
package com.zfy.social.core.listener;

import android.app.Activity;

import com.zfy.social.core.model.LoginResult;

public interface OnLoginStateListener {
    void onState(Activity activity, LoginResult result);
}

// Stand-in for SocialSdk (com.zfy.social.core.listener), which no registry here serves: share result callback.
package com.zfy.social.core.listener;

import android.app.Activity;

import com.zfy.social.core.model.ShareResult;

public interface OnShareStateListener {
    void onState(Activity activity, ShareResult result);
}

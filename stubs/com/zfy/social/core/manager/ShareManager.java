// Stand-in for SocialSdk's ShareManager (com.zfy.social.core.manager), which no registry here serves. Neither
// WeChat nor QQ is installed here, so share() reports failure (state 3) with error 102, "not installed".
package com.zfy.social.core.manager;

import com.zfy.social.core.listener.OnShareStateListener;
import com.zfy.social.core.model.ShareObj;
import com.zfy.social.core.model.ShareResult;
import com.zfy.social.core.model.SocialError;

public final class ShareManager {
    private ShareManager() {
    }

    public static void share(int target, ShareObj obj, OnShareStateListener listener) {
        ShareResult result = new ShareResult(ShareResult.STATE_FAIL, target);
        result.error = new SocialError(SocialError.CODE_NOT_INSTALL, "the app for target " + target + " is not installed");
        listener.onState(null, result);
    }
}

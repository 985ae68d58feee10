// Stand-in for SocialSdk (com.zfy.social.core), which no registry here serves: WeChat/QQ sign-in and sharing.
// Neither app is installed here, so LoginManager and ShareManager report "not installed" (see there).
package com.zfy.social.core;

import android.app.Application;

public final class SocialSdk {
    private static SocialOptions options;

    private SocialSdk() {
    }

    public static void init(Application application, SocialOptions socialOptions) {
        options = socialOptions;
    }

    public static SocialOptions getOptions() {
        return options;
    }
}

// Stand-in for SocialSdk's SocialOptions (com.zfy.social.core), which no registry here serves: holds the
// options the app builds.
package com.zfy.social.core;

import android.content.Context;

public class SocialOptions {
    private final boolean debug;
    private final int failImgRes;

    private SocialOptions(Builder2 builder) {
        this.debug = builder.debug;
        this.failImgRes = builder.failImgRes;
    }

    public boolean isDebug() {
        return debug;
    }

    public int getFailImgRes() {
        return failImgRes;
    }

    public static class Builder2 {
        private final Context context;
        private boolean debug;
        private int failImgRes;

        public Builder2(Context context) {
            this.context = context;
        }

        public Builder2 debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder2 failImgRes(int res) {
            this.failImgRes = res;
            return this;
        }

        public SocialOptions build() {
            return new SocialOptions(this);
        }
    }
}

// Stand-in for SocialSdk (com.zfy.social.core.model), which no registry here serves: a share outcome; the
// app reads error.code (102: app not installed).
package com.zfy.social.core.model;

public class ShareResult {
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_FAIL = 3;

    public int state;
    public int target;
    public SocialError error;

    public ShareResult(int state, int target) {
        this.state = state;
        this.target = target;
    }
}

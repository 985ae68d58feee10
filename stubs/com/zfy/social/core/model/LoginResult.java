// Stand-in for SocialSdk (com.zfy.social.core.model), which no registry here serves: a sign-in outcome.
// The app reads state (2 success, 3 failure), wxAuthCode / accessToken on success and error.code on failure.
package com.zfy.social.core.model;

public class LoginResult {
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_FAIL = 3;

    public int state;
    public int target;
    public String wxAuthCode;
    public AccessToken accessToken;
    public SocialError error;

    public LoginResult(int state, int target) {
        this.state = state;
        this.target = target;
    }
}

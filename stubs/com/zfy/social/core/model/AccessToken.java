// Stand-in for SocialSdk (com.zfy.social.core.model), which no registry here serves: a QQ access token.
package com.zfy.social.core.model;

public class AccessToken {
    private final String access_token;

    public AccessToken(String accessToken) {
        this.access_token = accessToken;
    }

    public String getAccess_token() {
        return access_token;
    }
}

// Stand-in for the one-click phone sign-in SDK (com.mobile.auth.gatewayauth), which no registry here serves:
// receives the token request's outcome as a JSON string (see model.TokenRet).
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}

// Stand-in for the one-click phone sign-in SDK (com.mobile.auth.gatewayauth.model), which no registry here
// serves: the token result the app reads from the listener's JSON with Gson (code, msg, token).
package com.mobile.auth.gatewayauth.model;

public class TokenRet {
    private String code;
    private String msg;
    private String token;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getToken() {
        return token;
    }
}

// Stand-in for the one-click phone sign-in SDK's PhoneNumberAuthHelper (com.mobile.auth.gatewayauth), which no
// registry here serves. Sign-in by the SIM's number needs a mobile carrier, and there is none here:
// getLoginToken reports failure through onTokenFailed with code 600007 (no SIM card detected), so the app falls
// back to signing in by phone number and SMS. It never yields a token. The configuration calls just hold values.
package com.mobile.auth.gatewayauth;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PhoneNumberAuthHelper {
    /** No SIM card detected: the failure reported here. */
    public static final String CODE_NO_SIM = "600007";

    private static PhoneNumberAuthHelper instance;

    private TokenResultListener listener;
    private String sdkInfo;
    private AuthUIControlClickListener uiClickListener;
    private AuthUIConfig uiConfig;
    private final List<AuthRegisterXmlConfig> xmlConfigs = new ArrayList<>();

    private PhoneNumberAuthHelper() {
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) instance = new PhoneNumberAuthHelper();
        instance.listener = listener;
        return instance;
    }

    public void setAuthSDKInfo(String info) {
        this.sdkInfo = info;
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
        this.uiClickListener = listener;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        this.uiConfig = config;
    }

    public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) {
        xmlConfigs.add(config);
    }

    /** Closes the sign-in page; none is ever shown here. */
    public void quitLoginPage() {
    }

    public void getLoginToken(Context context, int timeoutMillis) {
        if (listener != null) {
            listener.onTokenFailed("{\"code\":\"" + CODE_NO_SIM + "\",\"msg\":\"no SIM card detected\"}");
        }
    }
}

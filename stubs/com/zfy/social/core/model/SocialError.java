// Stand-in for SocialSdk (com.zfy.social.core.model), which no registry here serves: an error code and message.
package com.zfy.social.core.model;

public class SocialError {
    /** The target's app (WeChat, QQ) is not installed. */
    public static final int CODE_NOT_INSTALL = 102;

    private final int code;
    private final String message;

    public SocialError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

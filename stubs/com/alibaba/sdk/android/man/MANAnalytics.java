// Stand-in for Alibaba Mobile Analytics (com.alibaba.sdk.android.man), which no registry here serves: accepts
// the app's account and registration events and sends nothing.
package com.alibaba.sdk.android.man;

public class MANAnalytics {
    public void updateUserAccount(String userNick, String userId) {
    }

    public void userRegister(String userNick) {
    }
}

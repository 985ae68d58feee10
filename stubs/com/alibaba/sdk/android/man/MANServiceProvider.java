// Stand-in for Alibaba Mobile Analytics (com.alibaba.sdk.android.man), which no registry here serves: the
// service the app asks for; it records nothing and sends nothing.
package com.alibaba.sdk.android.man;

public final class MANServiceProvider {
    private static final MANService SERVICE = new MANService();

    private MANServiceProvider() {
    }

    public static MANService getService() {
        return SERVICE;
    }
}

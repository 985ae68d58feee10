// Stand-in for RxKit's RxTool (com.tamsiree.rxkit), which no registry here serves: init() keeps the
// application context.
package com.tamsiree.rxkit;

import android.content.Context;

public final class RxTool {
    private static Context context;

    private RxTool() {
    }

    public static void init(Context context) {
        RxTool.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getContext() {
        if (context == null) throw new IllegalStateException("RxTool.init(context) was not called");
        return context;
    }
}

// Stand-in for the one-click phone sign-in SDK (com.mobile.auth.gatewayauth.ui), which no registry here
// serves: fills the app's own layout on the SDK's sign-in page (never shown here).
package com.mobile.auth.gatewayauth.ui;

import android.view.View;

public abstract class AbstractPnsViewDelegate {
    public abstract void onViewCreated(View view);
}

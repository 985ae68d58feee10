// Stand-in for the one-click phone sign-in SDK (com.mobile.auth.gatewayauth), which no registry here serves:
// clicks on the SDK's sign-in page (never shown here).
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface AuthUIControlClickListener {
    void onClick(String code, Context context, String jsonString);
}

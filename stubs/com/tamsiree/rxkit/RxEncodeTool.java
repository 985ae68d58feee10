// Stand-in for RxKit's RxEncodeTool (com.tamsiree.rxkit), which no registry here serves: Base64 of bytes as
// one line (no wrapping), as a data: URI needs it.
package com.tamsiree.rxkit;

import android.util.Base64;

public final class RxEncodeTool {
    private RxEncodeTool() {
    }

    public static String base64Encode2String(byte[] input) {
        return Base64.encodeToString(input, Base64.NO_WRAP);
    }
}

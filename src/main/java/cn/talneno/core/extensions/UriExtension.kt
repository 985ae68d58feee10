/*
 * Finds a display file name for a Uri by asking the content resolver first and then using the Uri
 * path.
 */
package cn.talneno.core.extensions

import android.net.Uri
import android.provider.OpenableColumns

import cn.talneno.core.Core

fun Uri.getFileName(): String {
    var result: String? = null
    // Only content Uris are queried, and the cursor is closed in finally even if reading fails.
    if (this.scheme == "content") {
        val cursor = Core.instance.contentResolver.query(this, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        } finally {
            cursor?.close();
        }
    }
    // If the query found no name, or the scheme is not content, the text after the last '/' of the
    // path is used.
    if (result == null) {
        result = this.path
        var cut = result!!.lastIndexOf('/')
        if (cut != -1) {
            result = result.substring(cut + 1)
        }
    }
    return result ?: ""
}

/*
 * Puts plain text on the system clipboard with no label, using an empty string when the text is
 * null.
 */
package cn.talneno.core.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ClipBoardUtils {

    fun putTextIntoClip(context: Context, text: String?) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText(null, text ?: ""))
    }
}

/*
 * Click handler that opens another detail screen for the content's root content by id; rootContent
 * must be non-null when the click happens.
 */
package cn.talneno.ui.content

import android.view.View
import cn.talneno.model.Content
import org.jetbrains.anko.startActivity

class OpenRootContentClick(private val activity: ContentDetailActivity,
                           private val content: Content) : (View) -> Unit {
    override fun invoke(v: View) {
        activity.startActivity<ContentDetailActivity>("id" to content.rootContent!!.id)
    }
}

/*
 * Toggles the like on a content item by requesting the opposite of isLiked.
 */
package cn.talneno.extension

import android.view.View

import cn.talneno.model.Content

internal class LikeContentClickListener(private val data: Content): View.OnClickListener {

    override fun onClick(v: View) {
        v.likeContent(!data.isLiked, data.id)
    }
}

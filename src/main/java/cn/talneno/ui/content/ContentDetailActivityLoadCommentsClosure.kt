package cn.talneno.ui.content

import android.view.View

object ContentDetailActivityLoadCommentsClosure : (View) -> Unit {
    override fun invoke(it: View) {

    }
}

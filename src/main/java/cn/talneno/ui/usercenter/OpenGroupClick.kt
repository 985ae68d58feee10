package cn.talneno.ui.usercenter

import android.view.View
import cn.talneno.ui.group.GroupTopicsActivity
import org.jetbrains.anko.startActivity

internal class OpenGroupClick(
        private val data: Map<*, *>,
        private val fragment: UserCenterFragment
) : (View?) -> Unit {

    /**
     * For example, 12.0 becomes "12". A non-number id passes through as its string, and null as
     * "null".
     */
    override fun invoke(view: View?) {
        // A numeric id is read as a double, so it is turned back to a whole number
        fragment.context?.startActivity<GroupTopicsActivity>("id" to data["id"].let { (it as? Number)?.toLong() ?: it }.toString())
    }
}

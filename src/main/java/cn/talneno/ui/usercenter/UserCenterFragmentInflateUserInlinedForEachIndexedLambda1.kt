package cn.talneno.ui.usercenter

import android.view.View
import cn.talneno.ui.group.GroupTopicsActivity
import org.jetbrains.anko.startActivity
import kotlin.math.roundToInt
import kotlin.text.toFloatOrNull

internal class UserCenterFragmentInflateUserInlinedForEachIndexedLambda1(
        private val data: Map<*, *>,
        private val fragment: UserCenterFragment
) : (View?) -> Unit {

    override fun invoke(view: View?) {
        // The id may be stored as a float, so it is rounded back to a whole number
        fragment.context?.startActivity<GroupTopicsActivity>("id" to data["id"].toString().toFloatOrNull()?.roundToInt().toString())
    }
}

/*
 * Fragment with no behavior of its own, created through newInstance.
 */
package cn.talneno.ui.common

import cn.talneno.core.ui.BaseFragment

class BlankFragment : BaseFragment() {

    companion object {
        fun newInstance(): BlankFragment {
            return BlankFragment()
        }
    }
}

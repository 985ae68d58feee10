/*
 * Activity that runs the base activity's creation first, then its own setup step.
 */
package cn.talneno.ui.auth

import android.os.Bundle

import cn.talneno.BaseActivity
import cn.talneno.core.extensions.asDp

class CodeActivity : BaseActivity() {


    var currentPosition: Int = 0

    /**
     * Computed once per instance, from 24 through asDp.
     */
    val codeHeaderHeight: Int = 24.asDp()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before setup so base initialization comes first.
        super.onCreate(savedInstanceState)
        setup()
    }

    var indexCallback : Runnable? = null

    private fun setup() {
    }


}

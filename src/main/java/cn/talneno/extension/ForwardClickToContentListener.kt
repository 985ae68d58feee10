/*
 * Redirects a click to the itemContent view of the same injected item, running whatever click
 * listener that view holds.
 */
package cn.talneno.extension

import android.view.View

import cn.talneno.R

import net.idik.lib.slimadapter.viewinjector.IViewInjector

internal class ForwardClickToContentListener(private val injector: IViewInjector<*>): View.OnClickListener {

    override fun onClick(v: View?) {
        injector.findViewById<View>(R.id.itemContent).callOnClick()
    }
}

/*
 * Agreement dialog built on AlertDialog. show passes a fixed title, an empty body and the two
 * button labels, together with the caller's callback. Once the view exists, the body is fetched
 * from Net.getAgreement and written into contentTV.
 */
package cn.talneno.ui.dialog

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import cn.talneno.R
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toastOnError
import cn.talneno.net.Net

import com.trello.rxlifecycle3.kotlin.bindToLifecycle

/**
 * 描述: 首次使用前的用户协议与隐私政策，内容来自 Net.getAgreement；回调 0 不同意，1 同意
 */
class ProtocolDialog : AlertDialog() {

    fun show(manager: FragmentManager, callback: (which: Int) -> Unit) {
        show(manager, "用户协议与隐私政策", "", "不同意", "同意", callback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val contentTV = view.findViewById<TextView>(R.id.contentTV)
        // Lets the TextView scroll its own text, so a long agreement stays readable inside the
        // dialog.
        contentTV.movementMethod = ScrollingMovementMethod()
        // The request is bound to the dialog's lifecycle; a response without data leaves the body
        // empty.
        Net.getAgreement()
                .bindToLifecycle(this)
                .toastOnError()
                .subscribeNext { contentTV.text = it.data?.content }
    }
}

/*
 * Dialog fragment base that inflates the subclass's layoutRes without attaching it to the
 * container. It shows itself tagged with its class's simple name and does nothing when the manager
 * is null.
 */
package cn.talneno.core.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager

import com.trello.rxlifecycle3.components.support.RxDialogFragment

/**
 * 描述: 对话框基类，显示 layoutRes 的布局
 */
abstract class BaseDialogFragment : RxDialogFragment() {

    abstract val layoutRes: Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutRes, container, false)

    open fun show(manager: FragmentManager?) {
        manager?.let { show(it, javaClass.simpleName) }
    }
}

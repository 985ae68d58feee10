/*
 * Fragment base that gains RxLifecycle lifecycle events through RxFragment.
 */
package cn.talneno.core.ui

import com.trello.rxlifecycle3.components.support.RxFragment

abstract class BaseFragment : RxFragment()

/*
 * Activity base that gains RxLifecycle lifecycle events through RxAppCompatActivity.
 */
package cn.talneno.core.ui

import com.trello.rxlifecycle3.components.support.RxAppCompatActivity

open class RxActivity : RxAppCompatActivity()

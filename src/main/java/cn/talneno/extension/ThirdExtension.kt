/*
 * Adds QQ and Wechat login extension functions callable on any BaseActivity.
 */
package cn.talneno.extension

import cn.talneno.BaseActivity

fun BaseActivity.loginByQQ() {
}

fun BaseActivity.loginByWechat() {
}

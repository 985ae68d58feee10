/*
 * Provides one shared no-argument callback whose invocation does nothing at all.
 */
package cn.talneno.ui.content

object NoPublishedCallback : () -> Unit {
    override fun invoke() {}
}

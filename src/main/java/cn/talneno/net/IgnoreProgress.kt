/*
 * Progress callback that discards every progress value it receives.
 */
package cn.talneno.net

internal object IgnoreProgress : (Int) -> Unit {
    override fun invoke(progress: Int) {}
}

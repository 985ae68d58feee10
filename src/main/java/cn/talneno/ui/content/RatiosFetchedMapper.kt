package cn.talneno.ui.content

import io.reactivex.functions.Function

/**
 * Turns the collected per-image results into a single completion flag.
 */
internal object RatiosFetchedMapper : Function<List<Unit>, Boolean> {
    /**
     * The list contents are ignored. Any list, including an empty one, maps to true.
     */
    override fun apply(it: List<Unit>): Boolean {
        return true
    }
}

/*
 * Holds agreement text as a nullable string, with data-class equality.
 */
package cn.talneno.model

data class Agreement(
        val content: String?
)

/*
 * Wraps one nullable string value, used for ImageInfo's height and width.
 */
package cn.talneno.model

data class InfoUnit(
    val value: String?
)

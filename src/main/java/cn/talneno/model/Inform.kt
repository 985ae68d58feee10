/*
 * Carries a notice's id, detail text, type, image and link, all nullable strings.
 */
package cn.talneno.model

data class Inform(
    val id: String?,
    val detail:String?,
    val type: String?,
    val image: String?,
    val link: String?
)

/*
 * Describes a banner entry. Tapping it hands its link to Router with the caller's context.
 */
package cn.talneno.model

import android.content.Context
import cn.talneno.Router

data class Banner(
        val id: String,
        val name: String?,
        val type: String?,
        val image: Image?,
        val link: String?,
        val description: String?
) {

    fun navigate(context: Context) {
        // Passes link unchecked, including null.
        Router.navigate(context, link)
    }

}

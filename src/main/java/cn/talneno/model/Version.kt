/*
 * localNeedUpdate is true only when versionCode is above the installed app's; forceUpdate is not
 * consulted here.
 */
package cn.talneno.model

import cn.talneno.core.Core
import cn.talneno.core.utils.AppUtils

data class Version(
        val versionCode: Int,
        val versionName: String?,
        val description: String?,
        val downloadUrl: String?,
        val forceUpdate: Int
) {
    val localNeedUpdate: Boolean
        get() = versionCode > AppUtils.getVersionCode(Core.instance)
}

/*
 * Builds the social SDK's options from Core.instance, with debug off and the launcher icon as
 * failImgRes, then initializes the SDK with them.
 */
package cn.talneno.utils

import cn.talneno.R
import cn.talneno.core.Core
import com.zfy.social.core.SocialOptions
import com.zfy.social.core.SocialSdk

object SocialUtils {

    /**
     * Each call builds fresh options and calls SocialSdk.init again; nothing here stops repeated
     * calls.
     */
    fun setup() {
        val socialOptions: SocialOptions = SocialOptions.Builder2(Core.instance)
                .debug(false)
                .failImgRes(R.mipmap.ic_launcher)
                .build()
        SocialSdk.init(Core.instance, socialOptions) // socialOptions 上一步构建
    }
}

/*
 * onCreate stores the instance, then runs the setup of Core, SocialUtils and PublishFloatView in
 * that order.
 */
package cn.talneno.config

import android.app.Application

import cn.talneno.PublishFloatView
import cn.talneno.core.Core
import cn.talneno.utils.SocialUtils

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        Core.onCreate(this, Config.info)
        SocialUtils.setup()
        PublishFloatView.setup()
    }

    companion object {
        /**
         * Assigned only in onCreate; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: App
            private set
    }
}

/*
 * Holds process-wide singletons. Call onCreate once at startup with the Application and a
 * ConfigInfo; until then the instance, info and handler getters throw. onCreate also sets up
 * storage, crash reporting, RxJava error handling, downloads, refresh-layout defaults and emoji,
 * while both Gson instances are built lazily on first use.
 */
package cn.talneno.core

import android.app.Application
import android.graphics.Color
import android.os.Handler
import android.util.Log

import androidx.multidex.MultiDex

import cn.talneno.core.extensions.resString
import cn.talneno.core.store.Session
import cn.talneno.core.widget.Remember

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.liulishuo.filedownloader.FileDownloader
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tamsiree.rxkit.RxTool
import com.tamsiree.rxkit.crash.RxCrashTool
import com.vanniktech.emoji.EmojiManager
import com.vanniktech.emoji.twitter.TwitterEmojiProvider

import io.paperdb.Paper
import io.reactivex.plugins.RxJavaPlugins

import kotlin.LazyThreadSafetyMode

class Core {
    companion object {

        private var _instance: Application? = null
        /**
         * Non-null view of _instance; the !! throws NullPointerException if it is read before
         * onCreate.
         */
        val instance: Application
            get() = _instance!!

        private var _info: ConfigInfo? = null
        val info: ConfigInfo
            get() = _info!!

        private var _handler: Handler? = null
        val handler: Handler
            get() = _handler!!

        fun onCreate(app: Application, info: ConfigInfo) {
            _instance = app
            _info = info
            // The no-argument Handler binds to the calling thread's Looper, so onCreate must run
            // on a thread that has one, such as the main thread.
            _handler = Handler()
            // Runs after _instance is assigned, because the instance getter would otherwise throw.
            MultiDex.install(instance)
            Remember.init(instance, resString(R.string.app_name))
            Paper.init(instance)
            Session.tryToAutoOpen()

            val crashToolConfig = RxCrashTool.getConfig()
            crashToolConfig.isShowErrorDetails = true
            // Undeliverable errors are only logged instead of crashing the app
            RxJavaPlugins.setErrorHandler { e ->
                Log.d("UndeliverableException", e.localizedMessage ?: e.toString())
            }
            RxTool.init(instance)
            FileDownloader.setup(instance)

            setupRefresh()

            EmojiManager.install(TwitterEmojiProvider())
        }

        /**
         * Registers global creators that SmartRefreshLayout calls to build a header and footer for
         * layouts that do not set their own.
         */
        private fun setupRefresh() {
            SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, _ ->
                ClassicsHeader.REFRESH_HEADER_RELEASE = "松开立即刷新"
                ClassicsHeader(context).apply {
                    setEnableLastTime(false)
                    setArrowResource(R.mipmap._refresh_arrow)
                    setPrimaryColor(Color.parseColor("#f5f5f5"))
                    setDrawableMarginRight(4f)
                    setTextSizeTitle(15f)
                    setAccentColor(Color.parseColor("#666666"))
                    setFinishDuration(200)
                }
            }
            SmartRefreshLayout.setDefaultRefreshFooterCreator { context, _ ->
                ClassicsFooter(context).apply {
                    ClassicsFooter.REFRESH_FOOTER_NOTHING = "没有更多了"
                }
            }
        }

        /**
         * Maps camelCase properties to snake_case JSON keys, so a field userName reads and writes
         * the key user_name. SYNCHRONIZED builds only one instance even when first accessed
         * concurrently.
         */
        val gson: Gson by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
        }

        /**
         * Uses property names unchanged as JSON keys, so userName stays userName.
         */
        val gsonIdentity: Gson by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create()
        }

        /**
         * Shared mutable value with no synchronization; it stays 0 until some caller assigns it.
         */
        var statusBarHeight = 0
    }
}

package cn.talneno.core.extensions

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import cn.talneno.core.widget.LoadMoreCreator

import net.idik.lib.slimadapter.ex.loadmore.SimpleLoadMoreViewCreator

fun Context?.generateMoreViewCreator(): SimpleLoadMoreViewCreator? = this?.let {
    LoadMoreCreator(it)
}

/**
 * 授予所有能处理该intent的应用对uri的读写权限
 */
fun Context?.grantReadWritePermissionTo(uri: Uri, intent: Intent) {
    this?.let {
        val resInfoList = it.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        for (resolveInfo in resInfoList) {
            val packageName = resolveInfo.activityInfo.packageName
            it.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}


// 这段代码扩展了 Context 类的属性，即扩展了提供获取上下文的对象的 Android 类。它添加了一个只读属性 canDrawOverlays，用于检查应用程序是否有悬浮窗显示权限。
val Context.canDrawOverlays: Boolean
    get() = if (Build.VERSION.SDK_INT >= 23) Settings.canDrawOverlays(this) else true
//在这里，我们在 Android 版本大于等于 23（即 Marshmallow）时使用 Settings.canDrawOverlays(this) 方法来检查应用程序是否有悬浮窗显示权限。
// 如果返回 true，则应用程序有该权限，否则没有。
// 如果 Android 版本小于 23，则不需要该权限，我们将该属性的值设置为 true。
//这样，我们可以通过 context.canDrawOverlays 的方式来获取当前上下文（例如 Activity 或 Service 等）是否有悬浮窗显示权限。


fun Any?.isNotNull(): Boolean {
    return this != null
}

fun Any?.isNull(): Boolean {
    return this == null
}

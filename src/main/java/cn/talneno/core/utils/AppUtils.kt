/*
 * Collects helpers that ask the Android system about this application and about other installed
 * apps. They read manifest meta-data and version fields through PackageManager, check for
 * installed third-party clients, read process names from /proc, and check the usage-stats
 * permission and foreground state. Some methods take a Context, while others reach the application
 * through Core.instance, so those need Core.instance to be available first. Lookup failures are
 * caught and turned into empty strings, zero or null instead of being thrown.
 */
package cn.talneno.core.utils

import android.app.ActivityManager
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils

import androidx.core.content.FileProvider

import cn.talneno.core.Core

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

object AppUtils {

    /**
     * 获取配置文件中的字符串值
     */
    fun getMetaValue(context: Context, name: String): String {
        return try {
            // GET_META_DATA is needed, because without it metaData is not filled in; a missing
            // bundle and a missing key both yield "".
            val ai = context.packageManager
                    .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)

            ai.metaData?.getString(name) ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * 获取版本code
     */
    fun getVersionCode(context: Context): Int {
        return try {
            // Flags 0 is enough because only top-level fields are read; a NameNotFoundException
            // falls back to 0.
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            pi.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return 0
        }
    }

    /**
     * 获取版本名
     */
    fun getVersionName(): String {
        return try {
            val pi = Core.instance.packageManager.getPackageInfo(Core.instance.packageName, 0)
            pi.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return ""
        }
    }

    /**
     * 安装APK
     * @param context Context
     * @param apkFilePath String?
     */
    fun installAPK(context: Context?, apkFilePath: String?) {
        // Returns silently when the path is null or empty, the context is null, or the file does
        // not exist.
        if (TextUtils.isEmpty(apkFilePath) || context == null) return
        var file = File(apkFilePath)
        if (!file.exists()) return
        var intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        var uri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "cn.talneno", file)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            uri = Uri.fromFile(file)
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        context.startActivity(intent)
    }

    /**
     * 获得ANDROID ID
     * @param context 上下文
     */
    fun getAndroidID(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * 判断是否已经安装微信客户端
     */
    fun isWeixinInstalled(): Boolean {
        var pm = Core.instance.packageManager
        var packageInfos = pm.getInstalledPackages(0)
        var packageCount = packageInfos.size.orZero()
        for (i in 0 until packageCount) {
            // A null package name gives false here, because Kotlin's String?.equals on a null
            // receiver only matches null.
            if (packageInfos.get(i)?.packageName.equals("com.tencent.mm")) {
                return true
            }
        }
        return false
    }

    /**
     * 判断是否安装QQ客户端
     */
    fun isQQClientInstalled(): Boolean {
        var pm = Core.instance.packageManager
        var packageInfos = pm.getInstalledPackages(0)
        var packageCount = packageInfos.size.orZero()
        for (i in 0 until packageCount) {
            var packageName = packageInfos.get(i)?.packageName ?: ""
            // The comparison ignores case, and either the lite or the full client counts.
            if (packageName.equals("com.tencent.qqlite", true) || packageName.equals("com.tencent.mobileqq", true)) {
                return true
            }
        }
        return false
    }

    /**
     * 判断是否安装新浪微博客户端
     */
    fun isSinaInstalled(): Boolean {
        var pm = Core.instance.packageManager
        var packageInfos = pm.getInstalledPackages(0)
        var packageCount = packageInfos.size.orZero()
        for (i in 0 until packageCount) {
            if (packageInfos.get(i)?.packageName == "com.sina.weibo") {
                return true
            }
        }
        return false
    }

    /**
     * 获得指定PID下进程的字符串名称
     */
    fun getProcessName(pid: Int): String? {
        var reader: BufferedReader? = null
        try {
            // cmdline holds the arguments separated by NUL bytes with no newline, so readLine
            // returns the whole contents.
            reader = BufferedReader(FileReader("/proc/${pid}/cmdline"))
            var processName = reader.readLine()
            if (!processName.isNullOrEmpty()) {
                processName = processName.trim { it <= ' ' }
            }
            return processName
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        } finally {
            try {
                reader?.close()
            } catch (exception: IOException) {
                exception.printStackTrace()
            }
        }
        return null
    }

    fun hasPermissionToReadAppStatus(): Boolean {
        // Below API 23 (M), true is returned without any check.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true
        }

        val appOps = Core.instance.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), Core.instance.packageName)
        // Only MODE_ALLOWED counts, so MODE_DEFAULT or MODE_IGNORED gives false.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /**
     * 判断应用是否在前台运行
     */
    fun isRunningForeground(): Boolean {
        val activityManager = Core.instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val appProcessInfoList = activityManager.runningAppProcesses
        for (appProcessInfo in appProcessInfoList) {

            if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // Only the main process name from applicationInfo is compared, so a foreground
                // secondary process of this app does not count.
                if (appProcessInfo.processName == Core.instance.applicationInfo.processName) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * 应用不在前台时查找本应用所在的任务
     */
    @Suppress("DEPRECATION")
    fun setTopApp() {
        // Nothing is done while the app is already in the foreground.
        if (isRunningForeground()) {
            return
        }

        /**
         * 获取正在运行的任务
         */
        val activityManager = Core.instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // Asks for at most 100 running tasks.
        val appTaskList = activityManager.getRunningTasks(100)

        for (task in appTaskList) {
            val cn = task.topActivity
            // Tasks whose top activity belongs to another package are skipped.
            if (cn.packageName != Core.instance.packageName) continue
        }

    }
}

/**
 * Maps null to 0, e.g. null.orZero() is 0 and 5.orZero() is 5.
 */
fun Int?.orZero(): Int = this ?: 0

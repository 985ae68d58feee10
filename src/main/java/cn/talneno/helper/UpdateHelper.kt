/*
 * Checks the server for a newer app version and leads the user from a prompt through download to
 * install. checkUpdate fetches the version data, bound to the activity's lifecycle. If
 * localNeedUpdate is set, processUpdateDialog shows a prompt. Its confirm choice calls
 * showDownloadDialog, which asks for storage permissions, clears the cache directory, downloads
 * the APK there while updating a progress dialog, and then hands the file to the installer. When a
 * download fails, the cache is cleared and the prompt is shown again so the user can retry.
 */
package cn.talneno.helper

import android.Manifest
import android.view.ViewGroup
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.core.extensions.requestPermissionsWithCallback
import cn.talneno.core.extensions.resColor
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.store.FileIO
import cn.talneno.core.store.getSession
import cn.talneno.core.utils.AppUtils
import cn.talneno.core.widget.SimpleToast
import cn.talneno.model.Version
import cn.talneno.net.Net
import cn.talneno.ui.dialog.AlertDialog
import cn.talneno.utils.GlideCacheUtils
import com.afollestad.materialdialogs.MaterialDialog
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import java.io.File

object UpdateHelper {
    fun checkUpdate(activity: BaseActivity, mainView: ViewGroup, showToast: Boolean = false) {
        // A response with null data does nothing. The subscription follows the activity's
        // lifecycle through bindToLifecycle.
        Net.getVersion().bindToLifecycle(activity).subscribeNext {
            it.data?.apply {
                when {
                    localNeedUpdate -> {
                        processUpdateDialog(activity, mainView, this)
                    }

                    // The up-to-date toast appears only when the caller asks for it with
                    // showToast. When there is no update and showToast is false, nothing is shown.
                    !localNeedUpdate && showToast -> {
                        SimpleToast.show("已是最新版本")
                    }
                }
            }
        }
    }

    private fun processUpdateDialog(
        activity: BaseActivity,
        mainView: ViewGroup,
        version: Version
    ) {
        // A forceUpdate of 1 gives an empty negative label. Every other value gives a postpone
        // label.
        val negative = when (version.forceUpdate) {
            1 -> ""
            else -> "以后再说"
        }
        AlertDialog().show(
            activity.supportFragmentManager, "检测到有新版本(${version.versionName})",
            version.description ?: version.versionName ?: "",
            negative,
            "立即更新"
        ) {
            // Only result 1 starts the download. Any other result from the dialog does nothing
            // here.
            when (it) {
                1 -> {
                    showDownloadDialog(activity, mainView, version)
                }
            }
        }
    }

    private fun showDownloadDialog(
        activity: BaseActivity,
        mainView: ViewGroup,
        version: Version
    ) {
        // The download runs only if both storage permissions are granted. If they are denied,
        // nothing follows and the prompt is not shown again.
        activity.requestPermissionsWithCallback(
            arrayListOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) { havePermissions ->
            when {
                havePermissions -> {
                    // The dialog has a determinate bar with a maximum of 100, which matches the
                    // percentage computed in progress. It cannot be cancelled, so it stays up
                    // until the download completes or fails.
                    val upgradeProgressDialog =
                        MaterialDialog.Builder(activity)
                            .backgroundColor(resColor(R.color.white))
                            .titleColor(resColor(R.color.text_main))
                            .contentColor(resColor(R.color.text_main))
                            .title("更新")
                            .content("正在下载...")
                            .cancelable(false)
                            .canceledOnTouchOutside(false)
                            .progress(false, 100, false)
                            .show()

                    val io = FileIO("")
                    val path =
                        io.globleCacheDir + File.separator + "talneno_" + version.versionCode + ".apk"
                    // The cache directory is emptied before downloading, which removes APKs left
                    // from earlier attempts.
                    GlideCacheUtils.getInstance()
                        .deleteFolderFile(io.globleCacheDir, false)
                    FileDownloader.getImpl().create(version.downloadUrl)
                        .setPath(path)
                        .setListener(object : FileDownloadListener() {
                            override fun pending(
                                task: BaseDownloadTask,
                                soFarBytes: Int,
                                totalBytes: Int
                            ) {
                            }

                            override fun progress(
                                task: BaseDownloadTask,
                                soFarBytes: Int,
                                totalBytes: Int
                            ) {
                                // The rate is a whole-number percentage. For example, 512 of 2048
                                // bytes gives 25.
                                val rate = (soFarBytes.toFloat() / totalBytes * 100).toInt()
                                upgradeProgressDialog?.setProgress(rate)
                            }

                            override fun paused(
                                task: BaseDownloadTask,
                                soFarBytes: Int,
                                totalBytes: Int
                            ) {
                            }

                            override fun completed(task: BaseDownloadTask) {
                                upgradeProgressDialog?.dismiss()
                                // The same path that was given to setPath is passed to the
                                // installer, so it opens the file that was just downloaded.
                                AppUtils.installAPK(activity, path)
                            }

                            override fun warn(task: BaseDownloadTask) {
                            }

                            override fun error(task: BaseDownloadTask, e: Throwable?) {
                                e?.printStackTrace()
                                GlideCacheUtils.getInstance()
                                    .deleteFolderFile(activity.getSession()!!.io.globleCacheDir, false)
                                upgradeProgressDialog?.dismiss()

                                SimpleToast.show("下载失败，请检查网络设置或到官网下载更新")
                                // The update prompt is shown again after a failure, so the user
                                // can start a new download.
                                processUpdateDialog(activity, mainView, version)
                            }

                        }).start()
                }
            }
        }
    }
}

/*
 * Lazily created singleton for Glide's image cache. getCacheSize walks the photo cache directory
 * and formats the byte total. clearImageAllCache empties the memory and disk caches on the threads
 * Glide requires. deleteFolderFile removes a directory tree depth first.
 */
package cn.talneno.utils

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.bumptech.glide.Glide

import java.io.File
import java.text.DecimalFormat

/**
 * Glide 图片缓存：计算大小、清除缓存、删除目录
 */
class GlideCacheUtils private constructor() {

    companion object {
        private val sInstance by lazy { GlideCacheUtils() }

        @JvmStatic
        fun getInstance(): GlideCacheUtils = sInstance
    }

    // Glide 磁盘缓存目录的大小，如 1.2MB
    fun getCacheSize(context: Context): String {
        // A missing cache directory reads as 0B.
        val dir = Glide.getPhotoCacheDir(context) ?: return "0B"
        return formatSize(folderSize(dir))
    }

    // 清除内存缓存（主线程）和磁盘缓存（子线程）
    fun clearImageAllCache(context: Context) {
        val appContext = context.applicationContext
        // Glide clears memory only on the main thread and disk only off it, so each branch moves
        // one of the two calls to the other thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Glide.get(appContext).clearMemory()
            Thread { Glide.get(appContext).clearDiskCache() }.start()
        } else {
            Handler(Looper.getMainLooper()).post { Glide.get(appContext).clearMemory() }
            Glide.get(appContext).clearDiskCache()
        }
    }

    // 删除目录下的文件，deleteThisPath 为 true 时连同目录本身一起删除
    fun deleteFolderFile(path: String, deleteThisPath: Boolean) {
        if (path.isEmpty()) return
        try {
            val file = File(path)
            if (file.isDirectory) {
                // Children are deleted first, each with its own entry, so this directory can be
                // empty by the time of the check below.
                file.listFiles()?.forEach { deleteFolderFile(it.absolutePath, true) }
            }
            // A directory is deleted only when empty; a child that could not be removed leaves it
            // in place without any error.
            if (deleteThisPath && (!file.isDirectory || file.listFiles().isNullOrEmpty())) {
                file.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun folderSize(file: File): Long {
        if (!file.isDirectory) return file.length()
        // A directory whose listing is null counts as 0 bytes.
        return file.listFiles()?.sumOf { folderSize(it) } ?: 0L
    }

    private fun formatSize(size: Long): String {
        // For example, 1023 gives 1023B, 1536 gives 1.5KB and 5242880 gives 5MB. Anything larger
        // stays in TB, and the decimal mark follows the default locale.
        if (size < 1024) return "${size}B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = size / 1024.0
        var index = 0
        while (value >= 1024 && index < units.size - 1) {
            value /= 1024
            index++
        }
        return DecimalFormat("0.#").format(value) + units[index]
    }
}

/*
 * Builds directory paths on external storage under a folder named by the app's English name, and
 * creates each directory when it is asked for. Four global directories are shared by every
 * instance, while data, cache and temp sit under a per-key subfolder. The paths are fixed when an
 * instance is constructed, so Core.instance must be ready by then. Each getter rebuilds the File,
 * creates any missing folders with mkdirs and returns the absolute path.
 */
package cn.talneno.core.store

import android.os.Environment

import cn.talneno.core.Core
import cn.talneno.core.R

import java.io.File

/**
 * 获取外部存储目录的工具类
 * @param key 数据目录下的子目录名
 */
class FileIO(val key: String) {

    /**
     * The "%s" format only copies the name, so GLOBAL equals the English app name unchanged.
     */
    private val GLOBAL = String.format("%s", Core.instance.getString(R.string.app_name_en))
    private val GLOBAL_DOWNLOAD = String.format("%s/download", Core.instance.getString(R.string.app_name_en))
    private val GLOBAL_IMAGE = String.format("%s/image", Core.instance.getString(R.string.app_name_en))
    private val GLOBAL_CACHE = String.format("%s/.cache", Core.instance.getString(R.string.app_name_en))

    /**
     * With key "chat" and English name "Demo", DATA becomes "Demo/chat/data", and getDataDir
     * returns that path resolved under the storage root.
     */
    private val DATA = String.format("%s/%s/data", Core.instance.getString(R.string.app_name_en), key)
    private val CACHE = String.format("%s/%s/.cache", Core.instance.getString(R.string.app_name_en), key)
    private val TEMP = String.format("%s/%s/temp", Core.instance.getString(R.string.app_name_en), key)

    fun getGlobleDir(): String {
        val file =  File(Environment.getExternalStorageDirectory(), GLOBAL)
        if (!file.exists()) {
            file.mkdirs()
        }
        return file.absolutePath
    }

    fun getGlobleDownloadDir(): String {
        val file = File(Environment.getExternalStorageDirectory(), GLOBAL_DOWNLOAD)
        if (!file.exists()) {
            file.mkdirs()
        }
        return file.absolutePath
    }

    val globleImageDir: String get() {
        val file = File(Environment.getExternalStorageDirectory(), GLOBAL_IMAGE)
        if (!file.exists()) {
            file.mkdirs()
        }
        return file.absolutePath
    }

    val globleCacheDir: String get() {
        val file = File(Environment.getExternalStorageDirectory(), GLOBAL_CACHE)
        if (!file.exists()) {
            file.mkdirs()
        }
        return file.absolutePath
    }

    fun getDataDir(): String {
        val file = File(Environment.getExternalStorageDirectory(), DATA)
        if (!file.exists()) {
            file.mkdirs()
        }
        return file.absolutePath
    }

    fun getCacheDir(): String {
        val file = File(Environment.getExternalStorageDirectory(), CACHE)
        if (!file.exists()) {
            file.mkdirs()
        }
        return file.absolutePath
    }

    fun getTmpDir(): String {
        val file = File(Environment.getExternalStorageDirectory(), TEMP)
        if (!file.exists()) {
            file.mkdirs()
        }
        return file.absolutePath
    }

}

/*
 * Queries the device media store for images and videos, groups the surviving files by their parent
 * directory, and puts an aggregate folder in front. The query runs inside a cold Observable, so
 * each subscription runs it again. Each run replaces the shared folders cache before it emits the
 * list. preLoad starts a run only when three permissions are granted, and it ignores the emitted
 * list because it only fills the cache.
 */
package cn.talneno.image.model

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.database.Cursor
import android.provider.MediaStore
import cn.talneno.core.Core
import cn.talneno.core.extensions.asNet
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.image.entity.LocalMedia
import cn.talneno.image.entity.LocalMediaFolder
import io.reactivex.Observable
import okhttp3.internal.closeQuietly
import java.io.File

class LocalMediaLoader {

    // LazyThreadSafetyMode.SYNCHRONIZED  同步加锁   LazyThreadSafetyMode.PUBLICATION 线程不同步   LazyThreadSafetyMode.NONE    单线程使用
    companion object {
        /**
         * Created on first access under a lock, so threads that race on that access all get the
         * same instance.
         */
        val instance:LocalMediaLoader by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { LocalMediaLoader() }
    }
    /**
     * Holds the most recent result of a completed scan and stays empty until one finishes.
     */
    val folders=ArrayList<LocalMediaFolder>()
    fun preLoad(){
        val app   = Core.instance
        val packageManager   =app.packageManager
        val readPermission   = packageManager.checkPermission("android.permission.READ_EXTERNAL_STORAGE",app.packageName)
        val writePermission  =packageManager.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE",app.packageName)
        val cameraPermission =packageManager.checkPermission("android.permission.CAMERA",app.packageName)
        // All three permissions must be granted; if any is missing, nothing loads and the cache
        // keeps its previous contents.
        val hasPermission    =readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED && cameraPermission == PackageManager.PERMISSION_GRANTED
        if(hasPermission){
            loadMedia().subscribeNext { }
        }
    }

    @SuppressLint("Recycle")
    fun loadMedia():Observable<ArrayList<LocalMediaFolder>>{
        // Declared outside create so doAfterTerminate can close it; each subscription overwrites
        // it.
        var cursor: Cursor?  = null
        val data: Observable<ArrayList<LocalMediaFolder>> = Observable.create<ArrayList<LocalMediaFolder>> {
            val uri = MediaStore.Files.getContentUri("external")
            val projection = arrayOf(
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DATE_ADDED,
                    MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.Video.VideoColumns.DURATION)
            val sortOrder = MediaStore.MediaColumns.DATE_ADDED + " DESC"
            // The two placeholders take the image and video media types, so only rows of either
            // type match; sortOrder puts the newest DATE_ADDED first.
            val selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=? or " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?"
            val selectionArgs = arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(), MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString())
            cursor = Core.instance.contentResolver.query(uri, projection, selection,selectionArgs,sortOrder)
            val queryCursor = cursor
            val data = ArrayList<LocalMediaFolder>()
            // A null cursor skips the loop, which leaves only the aggregate folder.
            while(queryCursor!=null && !queryCursor.isClosed && queryCursor.moveToNext()){
                val absolutePath = queryCursor.getString(queryCursor.getColumnIndex(MediaStore.MediaColumns.DATA))
                if (absolutePath==null||absolutePath.isEmpty()) continue
                // The suffix test is case-sensitive, so a path ending in ".JPG" is skipped.
                if (!(absolutePath.endsWith(".jpg")||absolutePath.endsWith(".jpeg")||absolutePath.endsWith(".png")||absolutePath.endsWith(".mp4"))) continue
                val file = File(absolutePath)
                if (!file.exists()) continue
                val folderPath = file.parentFile
                if (folderPath==null||!folderPath.exists()) continue
                val folderPathAbsolutePath = folderPath.absolutePath
                var folder: LocalMediaFolder
                // Linear lookup by absolute path; folders keep first-seen order, so the folder
                // holding the newest-added file comes first.
                val filter = data.firstOrNull { it.path==folderPathAbsolutePath }
                if(filter==null){
                    val name = folderPath.name
                    folder= LocalMediaFolder(name, folderPathAbsolutePath)
                    data.add(folder)
                }else{
                    folder = filter
                }
                // Carries the file's lastModified time rather than DATE_ADDED, and the aggregate
                // folder is sorted by that time.
                val fileItem= LocalMedia(file.absolutePath,file.lastModified())
                folder.medias.add(fileItem)
            }
            val all = LocalMediaFolder("全部","")
            data.forEach { all.medias.addAll(it.medias) }
            val media = all.medias
            // Lists with zero or one item are already in order, so the sort is skipped.
            if (media.size>1){
                media.sortByDescending { it.lastUpdateAt }
            }
            // A placeholder entry goes to the front after sorting, so it stays first; for example,
            // three files give four entries.
            all.medias.add(0,LocalMedia())
            // The list therefore has the aggregate first, followed by the per-directory folders.
            data.add(0,all)
            // 更新缓存
            folders.clear()
            // The cache is filled before onNext, so subscribers see it already updated.
            folders.addAll(data)
            it.onNext(data)
            it.onComplete()
        }
        // The cursor is closed after either completion or error.
        return data
                .asNet()
                .doAfterTerminate { cursor?.closeQuietly() }
    }

}

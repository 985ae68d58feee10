/*
 * Image and file helpers built on the application-wide Core instance and Android's bitmap and
 * content APIs: they encode an image as a JPEG data URI, read image dimensions without decoding
 * pixels, look up a content Uri's display name, render a View into a bitmap, register an image
 * with the media store and write a bitmap to a JPEG file. Each method stands alone and keeps no
 * state.
 */
package cn.talneno.core.utils

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View

import cn.talneno.core.Core

import com.tamsiree.rxkit.RxEncodeTool

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object FileUtils {
    fun imageToBase64String(path: String): String {
        // A path that can't be decoded yields an empty string instead of throwing; any source
        // format is re-encoded as JPEG at quality 100, so the prefix always says image/jpeg.
        val bitmap = BitmapFactory.decodeFile(path) ?: return ""
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)

        return "data:image/jpeg;base64," + RxEncodeTool.base64Encode2String(stream.toByteArray())
    }

    fun imageSize(path: String):IntArray{
        val options = BitmapFactory.Options();
        //如果设置为true不加载图片
        options.inJustDecodeBounds = true;
        // With bounds-only decoding the return value is ignored and only the out fields are
        // filled; for a file that can't be decoded they stay at -1, giving [-1, -1].
        BitmapFactory.decodeFile(path,options);
        val height = options.outHeight;
        val width = options.outWidth;

        return intArrayOf(width,height)
    }

    fun getFileName(uri: Uri): String {
        val projection = arrayOf(OpenableColumns.DISPLAY_NAME) // 定义需要查询的列，这里是显示名称列
        val cursor: Cursor = Core.instance.contentResolver.query(uri, projection, null, null, null) // 查询内容提供者

        if (cursor.count <= 0) { // 如果游标为空
            cursor.close() // 关闭游标
            throw IllegalArgumentException("Can't obtain file name, cursor is empty") // 抛出异常
        }

        cursor.moveToFirst() // 将游标移到第一行
        val index = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME) // 获取显示名称列的索引
        val fileName: String = cursor.getString(index) // 获取文件名
        cursor.close() // 关闭游标

        return fileName // 返回文件名
    }

    fun getBitmapFromView(view: View): Bitmap {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw; RGB_565 has no alpha channel, so the background or white fill is drawn first to
        // give see-through areas a set colour.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)
        val bgDrawable = view.background
        if (bgDrawable != null) {
            bgDrawable.draw(canvas)
        } else {
            canvas.drawColor(Color.WHITE)
        }
        view.draw(canvas)
        return bitmap
    }

    fun insertImageToMedia(path: String) {
        val imageFile = File(path)
        try {
            MediaStore.Images.Media.insertImage(
                Core.instance.contentResolver,
                path,
                imageFile.name,
                ""
            )
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // The scan broadcast is sent even when insertImage failed, since that exception is only
        // logged.
        val uri = Uri.fromFile(imageFile)
        Core.instance.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
    }

    fun saveBitmap(
        context: Context,
        bitmap: Bitmap,
        path: String,
        quality: Int = 100
    ): Boolean {
        var result = false
        var fileOutputStream: FileOutputStream? = null
        try {
            fileOutputStream = FileOutputStream(path)
            result = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream)
            fileOutputStream.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            fileOutputStream?.close()
            // The bitmap passed in is recycled in every outcome, so the caller must not draw or
            // reuse it afterwards; the result is true only when compress reported success and no
            // IOException occurred.
            bitmap.recycle()
        }
        return result
    }

}

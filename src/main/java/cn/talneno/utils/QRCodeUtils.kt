/*
 * Encodes text as a black-and-white QR bitmap of the requested size with ZXing, using UTF-8, the
 * highest error-correction level and a one-module margin.
 */
package cn.talneno.utils

import android.graphics.Bitmap
import android.graphics.Color

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * 二维码生成
 */
object QRCodeUtils {

    // 生成黑白二维码图片，内容为空或生成失败时返回 null
    fun createQRCodeBitmap(content: String?, width: Int, height: Int): Bitmap? {
        // Empty content or a size that is not positive returns null before ZXing is called.
        if (content.isNullOrEmpty() || width <= 0 || height <= 0) return null
        return try {
            val hints = mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
                EncodeHintType.MARGIN to 1
            )
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints)
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    // Pixels are filled row by row; in a 200-wide image, point (3, 2) lands at
                    // index 403.
                    pixels[y * width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
                }
            }
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                setPixels(pixels, 0, width, 0, 0, width, height)
            }
        } catch (e: WriterException) {
            // Only encoding errors are caught here, and they produce null.
            e.printStackTrace()
            null
        }
    }
}

/*
 * Maps the JSON keys ImageHeight and ImageWidth onto InfoUnit fields through Gson.
 */
package cn.talneno.model

import com.google.gson.annotations.SerializedName

data class ImageInfo(
    @SerializedName("ImageHeight")
    val imageHeight: InfoUnit?,
    @SerializedName("ImageWidth")
    val imageWidth: InfoUnit?
)

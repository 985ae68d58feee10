/*
 * Compresses an image file synchronously with Luban (ignoreBy 100) for an Rx map, returning the
 * first output's path, or an empty string when there is none.
 */
package cn.talneno.net

import cn.talneno.core.Core

import io.reactivex.functions.Function

import java.io.File

import top.zibin.luban.Luban

internal object CompressImageMapper : Function<File, String> {
    override fun apply(file: File): String {
        return Luban.with(Core.instance).load(file).ignoreBy(100).get().firstOrNull()?.path?:""
    }
}

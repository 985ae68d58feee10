package cn.talneno.net

import cn.talneno.core.Core

import io.reactivex.functions.Function

import java.io.File

import top.zibin.luban.Luban

internal object NetUploadImageClosure2 : Function<File, String> {
    override fun apply(it: File): String {
        return Luban.with(Core.instance).load(it).ignoreBy(100).get().firstOrNull()?.path?:""
    }
}

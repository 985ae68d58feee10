package cn.talneno.core.annotation

/**
 * 是否允许返回键点击关闭界面
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class Backable

package cn.talneno.core.annotation

/**
 * 注解AutoHideKeyboard
 * 作用域runtime,即VM将在运行期也保留注释，可以通过反射去获取注释
 * 描述BaseActivity, 使用该注解的Activity在点击屏幕时候，键盘会自动消失。
 * */

@Retention(AnnotationRetention.RUNTIME)
annotation class AutoHideKeyboard

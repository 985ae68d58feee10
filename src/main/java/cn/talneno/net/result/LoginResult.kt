package cn.talneno.net.result

import cn.talneno.core.model.User

/**
 * @Description: 登录结果
 */
data class LoginResult(val token: String, val user: User, val isNew: Boolean)

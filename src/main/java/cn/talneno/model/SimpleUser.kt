/*
 * Wraps one User, so equality and hashing defer to User's own implementations.
 */
package cn.talneno.model

import cn.talneno.core.model.User

data class SimpleUser(val data: User)

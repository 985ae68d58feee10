package cn.talneno.net.result

import cn.talneno.core.model.User
import cn.talneno.model.Content
import cn.talneno.model.Topic

/**
 * @Description: 首页数据
 */
data class HomeResult(val users: MutableList<User>?, val topics: MutableList<Topic>?, val contents: PageResult<Content>?)

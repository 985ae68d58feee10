package cn.talneno.net.result

import cn.talneno.model.Comment
import cn.talneno.model.Content

/**
 * @Description: 内容详情
 */
data class ContentDetailResult(val content: Content?, val comments: PageResult<Comment>?, val recommendContents: MutableList<Content>?)

package cn.talneno.net.result

import cn.talneno.model.Content
import cn.talneno.model.Topic

/**
 * @Description: 搜索推荐结果
 */
data class SearchRecommendResult(val topics: MutableList<Topic>?, val contents: MutableList<Content>?)

package cn.talneno.net.result

import cn.talneno.model.Topic

/**
 * @Description: 首页话题数据
 */
data class HomeTopicResult(val recommendTopics: MutableList<Topic>?, val waitForAnswerTopics: MutableList<Topic>?)

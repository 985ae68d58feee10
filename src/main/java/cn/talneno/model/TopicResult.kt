/*
 * Pairs a possibly missing topic with a message.
 */
package cn.talneno.model

data class TopicResult(
        val topic: Topic?,
        val message: String?
)

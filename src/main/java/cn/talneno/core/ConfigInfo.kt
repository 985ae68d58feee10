/*
 * App-specific settings that are passed to Core.onCreate and read back through Core.info: the
 * server domain, WeChat credentials and page URLs.
 */
package cn.talneno.core

abstract class ConfigInfo {
    abstract val domain: String
    abstract val wechatId: String
    abstract val wechatSecret: String
    abstract val protocolUrl: String
    abstract val privacyUrl: String
    abstract val userUrl: String
    abstract val topicUrl: String
    abstract val contentUrl: String
}

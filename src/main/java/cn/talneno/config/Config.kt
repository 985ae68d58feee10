/*
 * Supplies the app configuration as one object in which every value is a getter. The domain and
 * the WeChat and phone-number-auth values are read from system properties on each access, and the
 * domain defaults to a local server. Every page and link URL is built by appending a path to the
 * domain.
 */
package cn.talneno.config

import cn.talneno.core.ConfigInfo

abstract class AppConfigInfo : ConfigInfo() {
    abstract val pactUrl: String
    abstract val phoneNumberAuthSecret: String
}

/**
 * 描述: 应用配置。服务器地址取自设置 talneno.domain (系统属性)，默认为本机；
 * 各页面是该服务器上的页面；微信与一键登录的密钥也是设置，这里没有可用的密钥
 */
object Config {
    val info: AppConfigInfo = object : AppConfigInfo() {
        override val domain: String get() = System.getProperty("talneno.domain") ?: "http://localhost:8080/"
        override val wechatId: String get() = System.getProperty("talneno.wechatId") ?: ""
        override val wechatSecret: String get() = System.getProperty("talneno.wechatSecret") ?: ""
        override val phoneNumberAuthSecret: String get() = System.getProperty("talneno.phoneNumberAuthSecret") ?: ""
        override val protocolUrl: String get() = "${domain}pages/protocol"
        override val privacyUrl: String get() = "${domain}pages/privacy"
        override val pactUrl: String get() = "${domain}pages/pact"
        override val userUrl: String get() = "${domain}u/"
        override val topicUrl: String get() = "${domain}t/"
        override val contentUrl: String get() = "${domain}c/"
    }
}

/*
 * Holds a reply payload that carries only an optional message.
 */
package cn.talneno.core.net.result

data class CommonData(val message: String?)

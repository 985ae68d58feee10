/*
 * Holds four mutable on/off flags, which data-class copy and equality treat as one value.
 */
package cn.talneno.model

data class NotificationConfig(var like: Boolean, var at: Boolean, var inform: Boolean, var comment: Boolean)

/*
 * Holds one nullable time string; data-class equality compares that string alone.
 */
package cn.talneno.model

data class MessageTimeLabel(val time: String?)

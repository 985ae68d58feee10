package cn.talneno.core.utils

/**
 * 范围的起始位置和结束位置
 */
data class Range(val start: Int, val end: Int)

/*
 * Carries a video's duration and size as two read-only floats.
 */
package cn.talneno.core.utils

/**
 * Data class: two instances are equal when both values match.
 */
data class VideoInfo(
    val duration: Float,
    val size: Float,
)

/*
 * Proportionally rescales a two-element [width, height] array so an image fits limits tied to the
 * screen. scaleToProperSize first enlarges the pair to reach optional minimums, then shrinks it to
 * fit the max width and height. restrictMax and restrictMin each apply one of those directions
 * with caller-chosen limits. Every function returns a new array and truncates results with toInt.
 */
package cn.talneno.core.extensions

import cn.talneno.core.Core

import org.jetbrains.anko.displayMetrics

var IMAGE_MAX_HEIGHT = 160.asDp
/**
 * Evaluated once when this file's top-level properties are first touched, so Core.instance must
 * already exist by then.
 */
var IMAGE_MAX_WIDTH = Core.instance.displayMetrics.widthPixels - 64.asDp

fun IntArray.scaleToProperSize(maxHeight: Int? = null, minSize: IntArray? = null): IntArray {
    var width = this[0]
    var height = this[1]

    if (minSize != null) {
        val minWidth = minSize[0]
        val minHeight = minSize[1]

        // A minimum with width 0 constrains height only, e.g. 40x50 with min height 100 gives
        // ratio 0.5 and becomes 80x100.
        if (minHeight > 0 && minWidth == 0) {
            val ratioWidth = height.toFloat() / minHeight

            if (ratioWidth < 1) {
                height = (height / ratioWidth).toInt()
                width = (width / ratioWidth).toInt()
            }
        } else if (minWidth > 0 && minHeight > 0) {
            val ratioWidth = width.toFloat() / minWidth
            val ratioHeight = height.toFloat() / minHeight
            val ratio = Math.min(ratioWidth, ratioHeight)

            if (ratio < 1) {
                height = (height / ratio).toInt()
                width = (width / ratio).toInt()
            }
        }
    }

    // The larger ratio wins so both sides fit, e.g. 400x100 against 200 and 160 gives ratios 2 and
    // 0.625, hence 200x50; this can undo the minimum step.
    val ratioWidth = width.toFloat() / IMAGE_MAX_WIDTH
    val ratioHeight = height.toFloat() / (maxHeight ?: IMAGE_MAX_HEIGHT)
    val ratio = Math.max(ratioWidth, ratioHeight)

    if (ratio > 1) {
        height = (height / ratio).toInt()
        width = (width / ratio).toInt()
    }

    return intArrayOf(width, height)
}

fun IntArray.restrictMax(maxWidth: Int = IMAGE_MAX_WIDTH, maxHeight: Int = IMAGE_MAX_HEIGHT): IntArray {
    var width = this[0]
    var height = this[1]

    // A limit of zero or less gives ratio 1, so that axis never drives the shrink.
    val ratioWidth = if (maxHeight > 0) height.toFloat() / maxHeight else 1F
    val ratioHeight = if (maxWidth > 0) width.toFloat() / maxWidth else 1F
    val ratio = Math.max(ratioWidth, ratioHeight)

    if (ratio > 1) {
        height = (height / ratio).toInt()
        width = (width / ratio).toInt()
    }

    return intArrayOf(width, height)
}

fun IntArray.restrictMin(minWidth: Int, minHeight: Int): IntArray {
    var width = this[0]
    var height = this[1]

    val ratioWidth = if (minHeight > 0) height.toFloat() / minHeight else 1F
    val ratioHeight = if (minWidth > 0) width.toFloat() / minWidth else 1F
    // The smallest ratio marks the side furthest below its minimum, so scaling by it lifts both
    // sides to at least their minimum.
    val ratio = Math.min(ratioWidth, ratioHeight)

    if (ratio < 1) {
        height = (height / ratio).toInt()
        width = (width / ratio).toInt()
    }

    return intArrayOf(width, height)
}

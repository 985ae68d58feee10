package cn.talneno.core.wrapper

import cn.talneno.core.extensions.asDp

/**
 * Describes a spacer whose size defaults to asDp(8) and which can be set to run horizontally.
 */
data class ExtraSpace(val size: Int = asDp(8), val isHorizontal: Boolean = false)

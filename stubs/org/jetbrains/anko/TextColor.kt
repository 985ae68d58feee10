// Stand-in for Anko (org.jetbrains.anko), which no registry here serves. No Anko release has a
// `setTextColor` of its own; this exists only so that `import org.jetbrains.anko.setTextColor`
// (core/widget/LoadMoreCreator) resolves. Calls such as `textView.setTextColor(c)` still reach
// TextView's member, which always wins over a top-level function.
@file:JvmName("AnkoTextColorKt")

package org.jetbrains.anko

import android.widget.TextView

fun setTextColor(view: TextView, color: Int) = view.setTextColor(color)

/*
 * Builds the answer-item SlimAdapter when invoked, registering the extra-space entry type and then
 * the answer item layout, which AnswerItemInjector binds.
 */
package cn.talneno.ui.home

import cn.talneno.R
import cn.talneno.core.extensions.registerExtraSpace

import net.idik.lib.slimadapter.SlimAdapter

internal class AnswerAdapterInit(internal val fragment: HomeTopicFragment) : Function0<SlimAdapter> {
    override fun invoke(): SlimAdapter {
        return SlimAdapter.create()
                .registerExtraSpace()
                .register(R.layout.item_home_topic_answer_item, AnswerItemInjector(this))
    }
}

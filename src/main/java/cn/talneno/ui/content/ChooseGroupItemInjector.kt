/*
 * Binds one Group row with its name, topic count and keywords, and on click makes that group the
 * activity's current choice.
 */
package cn.talneno.ui.content

import android.view.View
import cn.talneno.R
import cn.talneno.model.Group
import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

internal class ChooseGroupItemInjector(val owner: ChooseGroupAdapterFactory) : SlimInjector<Group> {
    override fun onInject(data: Group, injector: IViewInjector<IViewInjector<*>>) {
        injector.text(R.id.name, data.name)
                .text(R.id.desc, "${data.topicCount}个话题")
                .text(R.id.keywords, data.keywordsString)
                .selected(R.id.item, data==owner.activity.selected)
                .clicked<View>(R.id.item, View.OnClickListener {
                    // Clearing the no-group flag first keeps the two kinds of choice exclusive;
                    // checkPublish then rechecks the activity with the new selection.
                    owner.activity.noneSelected = false
                    owner.activity.selected = data
                    owner.activity.checkPublish()
                })
    }
}

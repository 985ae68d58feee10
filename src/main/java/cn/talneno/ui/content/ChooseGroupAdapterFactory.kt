/*
 * Builds the list adapter for choosing a group: Group items, a Boolean item for choosing no group
 * and a String footer, each bound by its own injector, attached to the activity's contentRV.
 */
package cn.talneno.ui.content

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.talneno.R
import cn.talneno.model.Group
import net.idik.lib.slimadapter.SlimAdapter

internal class ChooseGroupAdapterFactory(val activity: ChooseGroupActivity): ()->SlimAdapter  {
    /**
     * The item and none injectors get this factory so their click handlers can reach the
     * activity's selection state.
     */
    override operator fun invoke(): SlimAdapter = (SlimAdapter.create()
            .register<Group>(R.layout.item_choose_group, ChooseGroupItemInjector(this))
            .register<Boolean>(R.layout.item_choose_group_none, ChooseGroupNoneInjector(this))
            .register<String>(R.layout.item_choose_group_footer, ChooseGroupFooterInjector)
            .attachTo(activity.findViewById<RecyclerView>(R.id.contentRV).apply {
                layoutManager = LinearLayoutManager(context)
            }))

}

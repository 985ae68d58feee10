/*
 * Builds the SlimAdapter for the grid of groups not yet joined and attaches it to
 * groupsNotJoinedRV, three cells per row. Each Group binds as an unselected name with an add icon.
 * Tapping a cell passes the group to activity.selectGroup. The RecyclerView is looked up by id, so
 * the activity's layout must be set first.
 */
package cn.talneno.ui.group

import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.talneno.model.Group

import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimInjector

class NotJoinedGroupsAdapterInit(private val activity: GroupTopicsActivity) : () -> SlimAdapter {
    override fun invoke(): SlimAdapter {
        // Unlike the joined grid, the add icon is shown on every item whatever the
        // groupCateEditing value.
        return SlimAdapter.create()
            .register(
                cn.talneno.R.layout.item_group_expand_item,
                SlimInjector<Group> { data, injector ->
                    injector.selected(cn.talneno.R.id.nameTV, false)
                        .text(
                            cn.talneno.R.id.nameTV,
                            data.name
                        )
                        .image(cn.talneno.R.id.removeIV, cn.talneno.R.drawable._group_expand_add)
                        .visible(cn.talneno.R.id.removeIV)
                        .clicked(cn.talneno.R.id.item, object : View.OnClickListener {
                            override fun onClick(view: View) {
                                // The tapped item stays in this adapter unless selectGroup changes
                                // its data.
                                activity.selectGroup(data)
                            }
                        })
                }
            )
            .attachTo(
                activity.findViewById<RecyclerView>(cn.talneno.R.id.groupsNotJoinedRV)
                    .apply {
                        layoutManager =
                            GridLayoutManager(context, 3).apply {
                                spanSizeLookup =
                                    object : GridLayoutManager.SpanSizeLookup() {
                                        override fun getSpanSize(position: Int): Int {
                                            // Reads activity.groupNotJoinedAdapter on each
                                            // measure, so it must be available by then. Each cell
                                            // spans one column.
                                            activity.groupNotJoinedAdapter.getItem(position)
                                            return 1
                                        }
                                    }
                            }
                    }
            )
    }
}

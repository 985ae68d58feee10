/*
 * Shows a three-column grid of recommended groups fetched from the network and lets the user
 * toggle any number of them. On "next", it joins the picked groups in one batch request and then
 * opens the recommend-user screen. The selected list is shared by the item click handler, the
 * button logic and commit, and every toggle redraws the grid and refreshes the button. The adapter
 * is lazy and attaches itself to contentRV on first use, so it must not be touched before
 * setContentView.
 */
package cn.talneno.ui.auth

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.bus.GroupJoinEvent
import cn.talneno.core.bus.RxBus
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.extensions.with
import cn.talneno.core.extensions.withLoading
import cn.talneno.model.Group
import cn.talneno.net.Net
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_sign_in_recommend_group.*
import net.idik.lib.slimadapter.SlimAdapter
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class SigninRecommendGroupActivity : BaseActivity() {

    /**
     * Toggling relies on contains and remove, so it depends on Group equality, and a group is held
     * at most once because a click either removes it or adds it.
     */
    val selected = ArrayList<Group>()
    private val adapter: SlimAdapter by lazy {
        SlimAdapter.create()
                .register<Group>(R.layout.item_recommend_group) { data, injector ->
                    injector.text(R.id.item, data.name)
                            .selected(R.id.item, selected.contains(data))
                            .clicked(R.id.item) {
                                if (selected.contains(data)) {
                                    selected.remove(data)
                                } else {
                                    selected.add(data)
                                }
                                // A full refresh re-binds the selected state from the list, which
                                // is how the tapped cell shows its new state.
                                adapter.notifyDataSetChanged()
                                onSelectChange()
                            }
                }.attachTo(contentRV.apply {
                    layoutManager = GridLayoutManager(context, 3).apply {
                        spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                            // Each item takes one of the three columns, giving three groups per
                            // row.
                            override fun getSpanSize(position: Int) = 1
                        }
                    }
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in_recommend_group)
        setup()
        loadData()
    }

    private fun setup() {
        nextTV.onClick { commit() }
    }

    private fun loadData() {
        // On failure, stateL offers a retry that calls loadData again. A null data field loads an
        // empty grid, and onSelectChange then enables Next.
        Net.getRecommendGroups()
                .with(stateL) { loadData() }
                .bindToLifecycle(this)
                .subscribeNext {
                    adapter.updateData(it.data ?: emptyList())
                    onSelectChange()
                }
    }

    private fun onSelectChange() {
        // Next is allowed once something is picked, or when there is nothing to pick from
        nextTV.isEnabled = selected.isNotEmpty() ||
                adapter.getData().none { it is Group }
        // The label carries the count; for example, two picked groups give "（已选2个）下一步".
        nextTV.text = if (selected.isEmpty()) {
            "下一步"
        } else {
            "（已选${selected.size}个）下一步"
        }
    }

    private fun commit() {
        val ids = selected.map { it.id }
        val onJoin = {
            RxBus.defaultBus.post(GroupJoinEvent())
            startActivity<SigninRecommendUserActivity>()
            finish()
        }
        // With nothing picked, the request is skipped, but the join event is still posted before
        // navigating.
        if (ids.isEmpty()) {
            onJoin()
            return
        }
        // onJoin runs only after the batch join succeeds. On error a toast is shown and the screen
        // stays open.
        Net.batchJoinGroup(ids)
                .bindToLifecycle(this)
                .withLoading(this)
                .toastOnError()
                .subscribeNext { onJoin() }
    }

}

/*
 * Builds the SlimAdapter for the search screen's list and attaches it to the activity's content
 * RecyclerView. It binds shared row types, a history header, history entries and topic-creation
 * rows, and each row's clicks call back into SearchActivity. Invoking it reads activity.contentRV,
 * so the activity's layout must already be set.
 */
package cn.talneno.ui.search

import androidx.recyclerview.widget.LinearLayoutManager
import cn.talneno.R
import cn.talneno.core.extensions.registerEmpty
import cn.talneno.core.extensions.registerExtraSpace
import cn.talneno.core.extensions.showKeyboardAndSelectEnd
import cn.talneno.core.extensions.toVisibilityReverse
import cn.talneno.extension.registerContent
import cn.talneno.extension.registerTopicSearch
import cn.talneno.extension.registerUserSearch
import kotlinx.android.synthetic.main.activity_search.*
import net.idik.lib.slimadapter.SlimAdapter

/**
 * Implementing a function type lets callers treat this as a plain factory lambda that is bound to
 * one activity.
 */
class SearchAdapterFactory(internal val activity: SearchActivity): () -> SlimAdapter {
    override fun invoke(): SlimAdapter {
        return SlimAdapter.create()
                .registerEmpty()
                .registerExtraSpace()
                .registerContent(activity)
                .registerTopicSearch(activity)
                .registerUserSearch(activity)
                .register<SearchActivity.SearchHistoryHeader>(R.layout.item_search_history_header) { header, itemInjector ->
                    itemInjector.visibility(R.id.clearTV, header.empty.toVisibilityReverse())
                            .clicked(R.id.clearTV) {
                                activity.clearHistory()
                            }
                }
                .register<SearchActivity.SearchHistory>(R.layout.item_search_history) { data, itemInjector ->
                    itemInjector.text(R.id.keywordTV, data.data)
                            .clicked(R.id.removeIV) {
                                // Removal is keyed by the keyword text, not by row position.
                                activity.removeHistory(data.data)
                            }
                            .clicked(R.id.item) {
                                // Refilling the field rather than searching at once lets the user
                                // edit the old keyword, with the cursor placed at its end.
                                activity.searchET.setText(data.data)
                                activity.searchET.showKeyboardAndSelectEnd()
                            }
                }
                .register<String>(R.layout.item_search_topic_create) { data, injector ->
                    injector.text(R.id.titleTV, data)
                            .clicked(R.id.item) {
                                // Every plain String item is bound with this layout, so any String
                                // in the list appears as a topic-creation row.
                                activity.createTopic()
                            }
                }
                .attachTo(activity.contentRV.apply {
                    // The layout manager is set on the view before the adapter attaches, giving a
                    // vertical list.
                    layoutManager = LinearLayoutManager(context)
                })
    }

}

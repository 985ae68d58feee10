/*
 * Creates the chosen topic on the server before publishing when it has a name but no id, then
 * stores the returned topic on the draft; otherwise it simply continues.
 */
package cn.talneno.ui.content

import cn.talneno.image.entity.LocalMedia
import cn.talneno.model.ContentEditing
import cn.talneno.net.Net
import io.reactivex.Observable
import io.reactivex.functions.Function

internal class CreateTopicIfNeeded(private val content: ContentEditing): Function<List<LocalMedia>, Observable<Boolean>>{

    override fun apply(it: List<LocalMedia>): Observable<Boolean> {
        val topic = content.topic
        return if(topic != null && topic.id.isEmpty() &&
            !topic.name.isNullOrEmpty()){
            // content.group must be set here, or the !! throws.
            Net.addTopic(topic.name, content.group!!.id) // 创建新话题
                .map { result ->
                    // 更新话题
                    content.topic = result.data?.topic
                    true
                }
        }else{
            // The topic is missing, unnamed or already has an id, so continue with true.
            Observable.just(true)
        }
    }
}

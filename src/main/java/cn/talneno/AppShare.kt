/*
 * Holds app-wide state in one shared object: plain caches, plus LiveData holders that screens set
 * and observe. Each holder is created on first access and holds null until a value is posted.
 * PublishFloatView reads and writes publishingContent, using its progress, hide and id fields to
 * drive the upload banner.
 */
package cn.talneno

import androidx.lifecycle.MutableLiveData
import cn.talneno.core.Core
import cn.talneno.core.CoreAppViewModel
import cn.talneno.model.ContentEditing
import cn.talneno.model.Group

object AppShare : CoreAppViewModel(Core.instance) {

    var groupsCache: ArrayList<Group> = arrayListOf()
    /**
     * HashMap accepts a null key, so every null string shares a single ratio entry.
     */
    var imageRatioCache: HashMap<String?, Float> = hashMapOf()

    val homeGroupCateShowing: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }

    val homeGroupCateEditing: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }

    val editingContent: MutableLiveData<ContentEditing> by lazy { MutableLiveData<ContentEditing>() }

    val groupCateShowing: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }

    val groupCateEditing: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }

    val unreadCount: MutableLiveData<Int> by lazy { MutableLiveData<Int>() }

    val clickedNotification: MutableLiveData<Any> by lazy { MutableLiveData<Any>() }

    val editingTopic: MutableLiveData<String> by lazy { MutableLiveData<String>() }

    val publishingContent: MutableLiveData<ContentEditing> by lazy { MutableLiveData<ContentEditing>() }

}

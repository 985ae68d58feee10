/*
 * Plain event types whose fields are all read-only. A subscriber that filters by class, as
 * RxBus.toObservable does, tells them apart by type alone, so the fieldless ones such as
 * GroupJoinEvent carry nothing but their arrival.
 */
package cn.talneno.bus

import cn.talneno.core.model.User
import cn.talneno.image.entity.LocalMedia

/** 选择了 @ 的用户；null 表示取消 */
class ChooseUserEvent(val user: User? = null)

class CommendDeleteEvent(val id: String)

class ContentModifiedEvent(val id: String, val deleted: Boolean)

class DataCountUpdateEvent(val type: String, val count: Int)

class FollowEvent(val follow: Boolean, val id: String, val type: String)

class GroupJoinChangeEvent

class GroupJoinEvent

class IMMuteChangeEvent(val id: String, val mute: Boolean)

class ImagePickEvent(val code: String?, val data: List<LocalMedia>)

class ImagePreviewNextEvent

class LikeEvent(val like: Boolean, val id: String, val type: String)

class NotificationReceivedEvent(val data: Any?)

class SignInFinishEvent

class StartAuthEvent(val code: Int = 0)

class UserCenterStartEvent(val id: String)

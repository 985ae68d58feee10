/*
 * Exposes the app's server calls, plus device location and place search, as RxJava Observables
 * from a single object. Most methods pack their arguments into a map keyed by the server's field
 * names, turn it into a request body with toRequestBody, call the same-named method on the lazily
 * built api and wrap the result with asNet. Search, media upload, location and place search
 * instead build small pipelines from Observable.create or Observable.just, so they do no work
 * until subscribed. The only state shared between calls is the api instance, created once on first
 * use.
 */
package cn.talneno.net

import cn.talneno.core.extensions.asNet
import cn.talneno.core.extensions.toRequestBody
import cn.talneno.core.model.User
import cn.talneno.core.net.result.NetResult
import cn.talneno.extension.imageUrl
import cn.talneno.model.Agreement
import cn.talneno.model.Banner
import cn.talneno.model.Comment
import cn.talneno.model.Content
import cn.talneno.model.ContentEditing
import cn.talneno.model.Conversation
import cn.talneno.model.Group
import cn.talneno.model.Image
import cn.talneno.model.ImageInfo
import cn.talneno.model.MerchantApplication
import cn.talneno.model.Message
import cn.talneno.model.Notification
import cn.talneno.model.NotificationConfig
import cn.talneno.model.Record
import cn.talneno.model.Topic
import cn.talneno.model.TopicResult
import cn.talneno.model.Unread
import cn.talneno.model.Version
import cn.talneno.model.Video
import cn.talneno.net.result.CheckNameResult
import cn.talneno.net.result.ContentDetailResult
import cn.talneno.net.result.HomeResult
import cn.talneno.net.result.HomeTopicResult
import cn.talneno.net.result.LoginResult
import cn.talneno.net.result.PageResult
import cn.talneno.net.result.SearchRecommendResult

import com.amap.api.location.AMapLocation
import com.amap.api.maps2d.model.LatLng
import com.amap.api.services.poisearch.PoiResult

import io.reactivex.Observable

import java.io.File

import kotlin.LazyThreadSafetyMode

object Net {

    /**
     * Default page size for paged calls; getMessages is the exception and defaults to 30 instead.
     */
    const val DefaultPerPage: Int = 20

    /**
     * ApiInit serves as the lazy initializer, so it runs on the first access to api from any
     * thread; SYNCHRONIZED makes concurrent first callers wait on a lock, so it runs only once.
     * Being internal, the same instance is also reachable by other code in the module.
     */
    internal val api: Api by lazy(LazyThreadSafetyMode.SYNCHRONIZED, ApiInit)

    /**
     * 注册、登录相关
     */
    fun sendCode(mobile: String): Observable<NetResult<Any>> {
        // The phone number is the only field sent.
        return api.sendCode(mapOf("mobile" to mobile).toRequestBody()).asNet()
    }

    fun login(mobile: String, code: String): Observable<NetResult<LoginResult>> {
        // The code argument is sent under the sms_code key, next to the same mobile field that
        // sendCode uses.
        return api.login(mapOf("mobile" to mobile, "sms_code" to code).toRequestBody()).asNet()
    }

    fun loginToken(token: String): Observable<NetResult<LoginResult>> {
        return api.loginToken(mapOf("client_token" to token).toRequestBody()).asNet()
    }

    fun loginWechat(code: String): Observable<NetResult<LoginResult>> {
        return api.loginWechat(mapOf("auth_code" to code).toRequestBody()).asNet()
    }

    fun bindWechat(code: String): Observable<NetResult<Any>> {
        return api.bindWechat(mapOf("auth_code" to code).toRequestBody()).asNet()
    }

    /**
     * The flag goes into the body as a boolean and is false unless the caller asks for hot topics.
     */
    fun getTopics(withHot: Boolean = false): Observable<NetResult<List<Group>>> {
        return api.getTopics(mapOf("with_hot_topic" to withHot).toRequestBody()).asNet()
    }

    /**
     * 搜索相关
     */
    fun search(type: Int, keyword: String, page: Int = 1, perPage: Int = DefaultPerPage): Observable<NetResult<out PageResult<out Any>>> {
        // The stream starts from SearchStartOnSubscribe, and each item it emits is flatMapped
        // through SearchByTypeRequest, which carries keyword, paging and type. Unlike most methods
        // here, asNet is not applied at this level. The page element type depends on the search
        // type, so the return type uses out projections.
        return Observable.create(SearchStartOnSubscribe)
                .flatMap(SearchByTypeRequest(keyword, page, perPage, type))
    }

    fun getSearchRecommends(): Observable<NetResult<SearchRecommendResult>> {
        return api.getSearchRecommends().asNet()
    }

    /**
     * 首页相关
     */
    fun getHomeFeatured(page: Int, perPage: Int = DefaultPerPage): Observable<NetResult<PageResult<Content>>> {
        // page has no default here, unlike the user-list calls further down; perPage falls back to
        // DefaultPerPage.
        return api.getHomeFeatured(mapOf("page" to page, "per_page" to perPage).toRequestBody()).asNet()
    }

    fun getHomeFollowed(page: Int, perPage: Int = DefaultPerPage): Observable<NetResult<HomeResult>> {
        return api.getHomeFollowed(mapOf("page" to page, "per_page" to perPage).toRequestBody()).asNet()
    }

    fun getHomeGroup(groupId: String, page: Int, perPage: Int = DefaultPerPage): Observable<NetResult<HomeResult>> {
        // Same paging fields as the followed feed, plus group_id to pick the group.
        return api.getHomeGroup(mapOf("page" to page, "per_page" to perPage, "group_id" to groupId).toRequestBody()).asNet()
    }

    fun getHomeTopics(): Observable<NetResult<HomeTopicResult>> {
        return api.getHomeTopics("".toRequestBody()).asNet()
    }

    fun getGroups(): Observable<NetResult<List<Group>>> {
        return api.getGroups().asNet()
    }

    /**
     * 发布相关
     */
    fun uploadImage(file: File, progressCallback: (Int) -> Unit = IgnoreProgress): Observable<NetResult<Image>> {
        // Observable.just emits the file once. CompressImageMapper maps it, and the mapped value
        // goes into UploadImageRequest, which also gets the original file and the progress
        // callback. IgnoreProgress is the default when the caller does not track progress.
        return Observable.just(file)
                .map(CompressImageMapper)
                .flatMap(UploadImageRequest(file, progressCallback))
                .asNet()
    }

    fun uploadVideo(file: File, progressCallback: (Int) -> Unit = IgnoreProgress): Observable<NetResult<Video>> {
        // The same progressCallback is handed to both the compress step and the upload step, so it
        // may be invoked during either stage.
        return Observable.just(file)
                .map(CompressVideoMapper(file, progressCallback))
                .flatMap(UploadVideoRequest(file, progressCallback))
                .asNet()
    }

    fun publishContent(data: ContentEditing): Observable<NetResult<Content>> {
        // The action is chosen from the id: null, "" or whitespace-only gives "create", and any
        // other id gives "update". The body comes from data.requestBody rather than from a map
        // built here.
        return api.publishContent(if (data.id.isNullOrBlank()) "create" else "update",
                data.requestBody).asNet()
    }

    /**
     * 内容相关
     */
    fun getContent(id: String): Observable<NetResult<ContentDetailResult>> {
        return api.getContent(mapOf("id" to id).toRequestBody()).asNet()
    }

    fun follow(follow: Boolean, id: String): Observable<NetResult<Any>> {
        // The boolean picks the action argument, "follow" or "unfollow"; the body only names the
        // target user.
        return api.follow(if (follow) "follow" else "unfollow", mapOf("user_id" to id).toRequestBody()).asNet()
    }
    fun followBatch(ids: List<String>): Observable<NetResult<Any>> {
        // The whole id list goes under one key, and batchJoinGroup and batchLeaveGroup below
        // follow the same pattern.
        return api.followBatch(mapOf("user_ids" to ids).toRequestBody()).asNet()
    }

    fun batchJoinGroup(ids: List<String>): Observable<NetResult<Any>> {
        return api.batchJoinGroup(mapOf("group_ids" to ids).toRequestBody()).asNet()
    }

    fun batchLeaveGroup(ids: List<String>): Observable<NetResult<Any>> {
        return api.batchLeaveGroup(mapOf("group_ids" to ids).toRequestBody()).asNet()
    }

    fun getRecommendUsers(): Observable<NetResult<List<User>>> {
        // with_hot_contents is always true for this call.
        return api.getRecommendUsers(mapOf("with_hot_contents" to true).toRequestBody()).asNet()
    }

    /**
     * 用户相关
     */
    fun checkName(name: String): Observable<NetResult<CheckNameResult>> {
        return api.checkName(mapOf("name" to name).toRequestBody()).asNet()
    }

    fun updateProfile(name: String, intro: String?, avatar: String?): Observable<NetResult<User>> {
        // intro and avatar may be null and are still put into the map, so how a null field is sent
        // is left to toRequestBody.
        return api.updateProfile(mapOf("name" to name, "intro" to intro, "avatar" to avatar).toRequestBody()).asNet()
    }

    fun updateGenderBirthday(gender: String, birthday: String): Observable<NetResult<User>> {
        return api.updateGenderBirthday(mapOf("birthday" to birthday, "gender" to gender).toRequestBody()).asNet()
    }

    fun getUserDetail(id: String, visit: Boolean? = null): Observable<NetResult<User>> {
        // "with" is fixed to "groups". visit defaults to null, and then the key is still present
        // but has no value.
        return api.getUserDetail(mapOf("id" to id, "with" to "groups","visit" to visit).toRequestBody()).asNet()
    }

    fun getUserContents(id: String, page: Int = 1, perPage: Int = DefaultPerPage): Observable<NetResult<PageResult<Content>>> {
        return api.getUserContents(mapOf("user_id" to id, "page" to page, "per_page" to perPage).toRequestBody()).asNet()
    }

    fun getLikedContents(id: String, page: Int = 1, perPage: Int = DefaultPerPage): Observable<NetResult<PageResult<Content>>> {
        return api.getLikedContents(mapOf("user_id" to id, "page" to page, "per_page" to perPage).toRequestBody()).asNet()
    }

    fun getFollowingUsers(id: String, keyword: String? = null, page: Int = 1, perPage: Int = DefaultPerPage)
            : Observable<NetResult<PageResult<Record<User>>>> {
        // keyword defaults to null, which lets the same call serve both the plain list and a
        // filtered list. The followed-users, visitors, followed-topics and created-topics calls
        // share this body layout.
        return api.getFollowingUsers(mapOf("user_id" to id, "page" to page, "per_page" to perPage, "keyword" to keyword).toRequestBody()).asNet()
    }

    fun getFollowedUsers(id: String, keyword: String? = null, page: Int = 1, perPage: Int = DefaultPerPage)
            : Observable<NetResult<PageResult<Record<User>>>> {
        return api.getFollowedUsers(mapOf("user_id" to id, "page" to page, "per_page" to perPage, "keyword" to keyword).toRequestBody()).asNet()
    }

    fun getVisitors(id: String, keyword: String? = null, page: Int = 1, perPage: Int = DefaultPerPage)
            : Observable<NetResult<PageResult<Record<User>>>> {
        return api.getVisitors(mapOf("user_id" to id, "page" to page, "per_page" to perPage, "keyword" to keyword).toRequestBody()).asNet()
    }

    fun getFollowingTopics(id: String, keyword: String? = null, page: Int = 1, perPage: Int = DefaultPerPage)
            : Observable<NetResult<PageResult<Record<Topic>>>> {
        return api.getFollowingTopics(mapOf("user_id" to id, "page" to page, "per_page" to perPage, "keyword" to keyword).toRequestBody()).asNet()
    }

    fun followTopic(follow: Boolean, id: String) : Observable<NetResult<Any>> {
        // Same action choice as follow, but the body carries topic_id.
        return api.followTopic(if (follow) "follow" else "unfollow", mapOf("topic_id" to id).toRequestBody()).asNet()
    }

    fun toggleLike(type: String, id: String): Observable<NetResult<Any>> {
        // No like or unlike flag is sent, only the target type and id.
        return api.toggleLike(mapOf("likeable_type" to type, "likeable_id" to id).toRequestBody()).asNet()
    }

    fun getRecommendGroups(): Observable<NetResult<List<Group>>> {
        return api.getRecommendGroups().asNet()
    }

    /**
     * 评论相关
     */
    fun addComment(id: String?, parentId: String? = null, detail: String): Observable<NetResult<Comment>> {
        // The content id is nullable here, while getComments requires it. A null parentId still
        // adds the parent_id key, with a null value.
        return api.addComment(mapOf("content_id" to id, "parent_id" to parentId, "detail" to detail).toRequestBody()).asNet()
    }

    fun getComments(id: String, parentId: String? = null, page: Int = 1, perPage: Int = DefaultPerPage,
                    orderBy: String = "created_at", sort: String? = "desc" )
            : Observable<NetResult<PageResult<Comment>>> {
        // The sort field is dropped when ordering by hot. For example, orderBy "hot" with sort
        // "desc" sends sort as null, while the defaults ("created_at", "desc") send sort "desc".
        return api.getComments(mapOf("content_id" to id, "parent_id" to parentId, "page" to page,
                "per_page" to perPage, "order_by" to orderBy, "sort" to if (orderBy == "hot")
             null else sort).toRequestBody()).asNet()
    }

    fun getComment(id: String): Observable<NetResult<Comment>> {
        return api.getComment(mapOf("id" to id).toRequestBody()).asNet()
    }

    fun deleteComment(id: String): Observable<NetResult<Any>> {
        return api.deleteComment(mapOf("id" to id).toRequestBody()).asNet()
    }

    /**
     * 推荐 Banner 相关
     */
    fun getBanners(): Observable<NetResult<List<Banner>>> {
        // The slug is fixed, so this call only fetches one banner slot.
        return api.getBanners(mapOf("slug" to "homepage.top").toRequestBody()).asNet()
    }

    fun getContentBrief(id: String): Observable<NetResult<Content>> {
        return api.getContentBrief(mapOf("id" to id).toRequestBody()).asNet()
    }

    /**
     * 聊天相关
     */
    fun sendMessage(id: String, type: String, message: String? = null, images: List<String>? = null)
            : Observable<NetResult<Message>> {
        // message and images are both optional; type is sent as given and is not checked against
        // which of them is present.
        return api.sendMessage(mapOf("to_user_id" to id, "type" to type,
                "images" to images,"message" to message).toRequestBody()).asNet()
    }

    fun getConversations(): Observable<NetResult<List<Conversation>>> {
        return api.getConversations().asNet()
    }

    fun getMessages(id: String, startMessageId: String? = null, perPage: Int = 30)
            : Observable<NetResult<PageResult<Message>>> {
        // Paging works by cursor instead of page number: start_message_id is null for the first
        // request, and perPage defaults to 30.
        return api.getMessages(mapOf("with_user_id" to id,
                "start_message_id" to startMessageId, "per_page" to perPage).toRequestBody()).asNet()
    }

    /**
     * 最近未读相关
     */
    fun getUnread(): Observable<NetResult<Unread>> {
        return api.getUnread().asNet()
    }

    /**
     * 通知相关
     */
    fun getNotifications(type: String, page: Int = 1, perPage: Int = DefaultPerPage): Observable<NetResult<PageResult<Notification>>> {
        return api.getNotifications(mapOf("type" to type, "page" to page, "per_page" to perPage).toRequestBody()).asNet()
    }

    fun readNotification(ids: List<String>): Observable<NetResult<Any>> {
        // Marks the listed notifications as read, whereas readNotificationByType below sends only
        // a type.
        return api.readNotification(mapOf("ids" to ids).toRequestBody()).asNet()
    }

    fun readNotificationByType(type: String) : Observable<NetResult<Any>> {
        return api.readNotificationByType(mapOf("type" to type).toRequestBody()).asNet()
    }

    /**
     * 位置相关
     */
    fun getLocation(): Observable<AMapLocation> {
        // Emits the location object directly, not wrapped in NetResult; asNet is still applied, so
        // it works on streams that are not NetResult as well.
        return Observable.create(LocationOnSubscribe).asNet()
    }

    fun searchPoi(keywords: String, cityCode: String, latLng: LatLng? = null, page: Int = 1, perPage: Int = DefaultPerPage)
            : Observable<PoiResult> {
        // The constructor takes page and perPage before latLng, which differs from this method's
        // own parameter order. latLng defaults to null.
        return Observable.create(PoiSearchOnSubscribe(keywords, cityCode, page, perPage, latLng)).asNet()
    }

    /**
     * 话题、群组相关
     */
    fun getTopicDetail(id: String): Observable<NetResult<Topic>> {
        return api.getTopicDetail(mapOf("id" to id).toRequestBody()).asNet()
    }

    fun getGroupDetail(id: String): Observable<NetResult<Group>> {
        return api.getGroupDetail(mapOf("id" to id).toRequestBody()).asNet()
    }

    fun getTypeContents(type: String, id: String, orderType: String?, page: Int, perPage: Int = DefaultPerPage): Observable<NetResult<PageResult<Content>>> {
        // type is passed as a separate api argument, while orderType goes into the body under the
        // "type" key, so the two values must not be swapped.
        return api.getTypeContents(type, mapOf("id" to id, "type" to orderType, "page" to page, "per_page" to perPage).toRequestBody()).asNet()
    }

    fun getGroupTopics(id: String, page: Int = 1, perPage: Int = DefaultPerPage): Observable<NetResult<PageResult<Topic>>> {
        return api.getGroupTopics(mapOf("id" to id, "page" to page, "per_page" to perPage).toRequestBody()).asNet()
    }

    /**
     * 聊天相关
     */
    fun muteChat(id: String, mute: Boolean): Observable<NetResult<Any>> {
        // The mute flag is sent as a boolean for the conversation with to_user_id.
        return api.muteChat(mapOf("to_user_id" to id, "mute" to mute).toRequestBody()).asNet()
    }

    /**
     * 举报提交
     */
    fun report(reasons: List<String>, detail: String, images: List<String>?,
               id: String?, type: String?): Observable<NetResult<Any>> {
        // The parameters are renamed for the server: type becomes target_type and id becomes
        // target_id. Both may be null, as may images.
        return api.report(mapOf("reasons" to reasons, "detail" to detail, "images" to images,
                "target_type" to type, "target_id" to id).toRequestBody()).asNet()
    }

    /**
     * 商家入驻相关
     */
    fun getMerchantApplication(): Observable<NetResult<MerchantApplication>> {
        return api.getMerchantApplication().asNet()
    }

    fun createMerchantApplication(name: String, image: String, applicantName: String,
                                  applicantPosition: String, contactPhone: String,
                                  link: String, scope: String): Observable<NetResult<MerchantApplication>> {
        // Each argument maps to one server field; for example, image is sent as
        // business_license_image, and link as merchant_link.
        return api.createMerchantApplication(mapOf("merchant_name" to name,
                "business_license_image" to image, "applicant_name" to applicantName,
                "applicant_position" to applicantPosition, "contact_phone" to contactPhone,
            "merchant_link" to link, "business_scope" to scope).toRequestBody()).asNet()
    }

    fun getNotificationConfig(): Observable<NetResult<NotificationConfig>> {
        return api.getNotificationConfig().asNet()
    }

    fun updateNotificationConfig(config: NotificationConfig): Observable<NetResult<Any>> {
        // The config object itself is converted to the body, not a map built here, so its own
        // fields decide what is sent.
        return api.updateNotificationConfig(config.toRequestBody()).asNet()
    }

    fun getAgreement(): Observable<NetResult<Agreement>> {
        return api.getAgreement().asNet()
    }

    fun addGroup(name: String, reason: String): Observable<NetResult<Any>> {
        return api.addGroup(mapOf("name" to name, "reason" to reason).toRequestBody()).asNet()
    }

    fun deleteContent(id: String): Observable<NetResult<Any>> {
        return api.deleteContent(mapOf("id" to id).toRequestBody()).asNet()
    }

    fun addTopic(name: String, groupId: String? = null): Observable<NetResult<TopicResult>> {
        // group_id is sent even when null.
        return api.addTopic(mapOf("name" to name, "group_id" to groupId).toRequestBody()).asNet()
    }

    fun getTopicsCreated(id: String, keyword: String? = null, page: Int = 1, perPage: Int = DefaultPerPage)
            : Observable<NetResult<PageResult<Topic>>> {
        // Same body as getFollowingUsers, but it yields plain Topic pages rather than Record
        // pages.
        return api.getTopicsCreated(mapOf("user_id" to id, "page" to page, "per_page" to perPage, "keyword" to keyword).toRequestBody()).asNet()
    }

    fun getTopicUsers(id: String, page: Int = 1, perPage: Int = DefaultPerPage): Observable<NetResult<PageResult<User>>> {
        // type is fixed to "hot" for this list.
        return api.getTopicUsers(mapOf("id" to id, "type" to "hot", "page" to page, "per_page" to perPage).toRequestBody()).asNet()
    }

    fun getVersion(): Observable<NetResult<Version>> {
        return api.getVersion().asNet()
    }

    fun getImageInfo(url: String): Observable<ImageInfo> {
        // The url is first converted through the imageUrl extension. The result is a bare
        // ImageInfo rather than a NetResult.
        return api.getImageInfo(url.imageUrl).asNet()
    }
}

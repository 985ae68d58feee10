/*
 * Declares the app's server endpoints as a Retrofit service interface; Retrofit generates the
 * implementation at runtime and resolves each relative path against its configured base URL. Every
 * method returns an RxJava Observable, so a request goes out only when it is subscribed. All
 * methods but getImageInfo are POSTs whose result wraps the payload in NetResult, with paged lists
 * nested as PageResult and followed items as Record. Callers build each RequestBody themselves, so
 * field names and encoding are decided outside this interface. Uploads use multipart part maps,
 * and four endpoints choose a path segment at call time.
 */
package cn.talneno.net

import cn.talneno.core.model.User
import cn.talneno.core.net.result.NetResult
import cn.talneno.model.Agreement
import cn.talneno.model.Banner
import cn.talneno.model.Comment
import cn.talneno.model.Content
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

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Url

/**
 * Holds no state, and each method maps one call to one HTTP request. Adding an endpoint means
 * adding an annotated method with a path relative to the base URL and an Observable return type.
 */
interface Api {

    @POST("send-sms-code")
    fun sendCode(@Body body: RequestBody): Observable<NetResult<Any>>

    /**
     * The three login endpoints differ only by path and all share LoginResult as their payload, so
     * the outcome of SMS, WeChat or token login can be handled the same way.
     */
    @POST("auth/verify-with-sms-code")
    fun login(@Body body: RequestBody): Observable<NetResult<LoginResult>>

    @POST("auth/verify-with-wechat")
    fun loginWechat(@Body body: RequestBody): Observable<NetResult<LoginResult>>

    @POST("auth/verify-with-mobile-code")
    fun loginToken(@Body body: RequestBody): Observable<NetResult<LoginResult>>

    @POST("user/check-name")
    fun checkName(@Body body: RequestBody): Observable<NetResult<CheckNameResult>>

    @POST("user/detail")
    fun getUserDetail(@Body body: RequestBody): Observable<NetResult<User>>

    @POST("user/update-gender-and-birthday")
    fun updateGenderBirthday(@Body body: RequestBody): Observable<NetResult<User>>

    @POST("user/update-profile")
    fun updateProfile(@Body body: RequestBody): Observable<NetResult<User>>

    @POST("user/batch-follow")
    fun followBatch(@Body body: RequestBody): Observable<NetResult<Any>>

    @POST("user/visitors")
    fun getVisitors(@Body body: RequestBody): Observable<NetResult<PageResult<Record<User>>>>

    @POST("user/contents")
    fun getUserContents(@Body body: RequestBody): Observable<NetResult<PageResult<Content>>>

    /**
     * The type argument fills the first path segment, so type "abc" posts to abc/contents.
     * Retrofit URL-encodes path values by default, so a slash inside type is escaped rather than
     * adding a segment.
     */
    @POST("{type}/contents")
    fun getTypeContents(@Path("type") type: String, @Body body: RequestBody): Observable<NetResult<PageResult<Content>>>

    /**
     * This works the same way under the user/ prefix: the action string alone picks the endpoint,
     * and the interface does not restrict which values may be passed.
     */
    @POST("user/{action}")
    fun follow(@Path("action") action: String, @Body body: RequestBody): Observable<NetResult<Any>>

    @POST("user/followers")
    fun getFollowedUsers(@Body body: RequestBody): Observable<NetResult<PageResult<Record<User>>>>

    @POST("user/following")
    fun getFollowingUsers(@Body body: RequestBody): Observable<NetResult<PageResult<Record<User>>>>

    @POST("user/liked")
    fun getLikedContents(@Body body: RequestBody): Observable<NetResult<PageResult<Content>>>

    /**
     * Takes no body parameter, but Retrofit still sends a POST with an empty request body.
     */
    @POST("group/index")
    fun getGroups(): Observable<NetResult<List<Group>>>

    @POST("group/user-suggest")
    fun addGroup(@Body body: RequestBody): Observable<NetResult<Any>>

    @POST("topic/create")
    fun addTopic(@Body body: RequestBody): Observable<NetResult<TopicResult>>

    @POST("topic/detail")
    fun getTopicDetail(@Body body: RequestBody): Observable<NetResult<Topic>>

    @POST("topic/users")
    fun getTopicUsers(@Body body: RequestBody): Observable<NetResult<PageResult<User>>>

    @POST("group/detail")
    fun getGroupDetail(@Body body: RequestBody): Observable<NetResult<Group>>

    @POST("group/topics")
    fun getGroupTopics(@Body body: RequestBody): Observable<NetResult<PageResult<Topic>>>

    @POST("group/batch-join")
    fun batchJoinGroup(@Body body: RequestBody): Observable<NetResult<Any>>

    @POST("group/batch-quit")
    fun batchLeaveGroup(@Body body: RequestBody): Observable<NetResult<Any>>

    @POST("home/followed")
    fun getHomeFollowed(@Body body: RequestBody): Observable<NetResult<HomeResult>>

    @POST("home/topic")
    fun getHomeTopics(@Body body: RequestBody): Observable<NetResult<HomeTopicResult>>

    @POST("home/group")
    fun getHomeGroup(@Body body: RequestBody): Observable<NetResult<HomeResult>>

    @POST("home/featured")
    fun getHomeFeatured(@Body body: RequestBody): Observable<NetResult<PageResult<Content>>>

    @POST("topic/index")
    fun getTopics(@Body body: RequestBody): Observable<NetResult<List<Group>>>

    @POST("topic/following")
    fun getFollowingTopics(@Body body: RequestBody): Observable<NetResult<PageResult<Record<Topic>>>>

    /**
     * Uses the same action-in-path pattern as follow, under the topic/ prefix.
     */
    @POST("topic/{action}")
    fun followTopic(@Path("action") action: String, @Body body: RequestBody): Observable<NetResult<Any>>

    @POST("user/recommend-items")
    fun getRecommendUsers(@Body body: RequestBody): Observable<NetResult<List<User>>>

    @POST("group/recommend-items")
    fun getRecommendGroups(): Observable<NetResult<List<Group>>>

    @POST("report-abuse")
    fun report(@Body body: RequestBody): Observable<NetResult<Any>>

    @POST("content/detail")
    fun getContent(@Body body: RequestBody): Observable<NetResult<ContentDetailResult>>

    @POST("comment/index")
    fun getComments(@Body body: RequestBody): Observable<NetResult<PageResult<Comment>>>

    @POST("comment/detail")
    fun getComment(@Body body: RequestBody): Observable<NetResult<Comment>>

    @POST("comment/delete")
    fun deleteComment(@Body body: RequestBody): Observable<NetResult<Any>>

    @POST("comment/create")
    fun addComment(@Body body: RequestBody): Observable<NetResult<Comment>>

    @POST("banner/get-by-slug")
    fun getBanners(@Body body: RequestBody): Observable<NetResult<List<Banner>>>

    /**
     * Both liking and unliking go through this one endpoint, and the result carries no typed
     * payload.
     */
    @POST("like/toggle")
    fun toggleLike(@Body body: RequestBody): Observable<NetResult<Any>>

    @POST("notification/summary")
    fun getUnread(): Observable<NetResult<Unread>>

    /**
     * Notifications can be cleared by a type given in the body here, or by explicit ids through
     * readNotification. getUnread takes no body and returns the summary.
     */
    @POST("notification/mark-as-read-by-type")
    fun readNotificationByType(@Body body: RequestBody): Observable<NetResult<Any>>

    @POST("notification/mark-as-read-by-ids")
    fun readNotification(@Body body: RequestBody): Observable<NetResult<Any>>

    @POST("notification/index")
    fun getNotifications(@Body body: RequestBody): Observable<NetResult<PageResult<Notification>>>

    @POST("terms/agreement")
    fun getAgreement(): Observable<NetResult<Agreement>>

    @Multipart
    @POST("upload/image")
    fun uploadImage(@PartMap params: Map<String, @JvmSuppressWildcards RequestBody>): Observable<NetResult<Image>>

    /**
     * Uses the same part-map layout as uploadImage. The Video payload carries file, URL and cover
     * fields that Video.localMedia can wrap in a LocalMedia.
     */
    @Multipart
    @POST("upload/video")
    fun uploadVideo(@PartMap params: Map<String, @JvmSuppressWildcards RequestBody>): Observable<NetResult<Video>>

    @POST("chat/send-message")
    fun sendMessage(@Body body: RequestBody): Observable<NetResult<Message>>

    @POST("chat/conversations")
    fun getConversations(): Observable<NetResult<List<Conversation>>>

    @POST("chat/detail")
    fun getMessages(@Body body: RequestBody): Observable<NetResult<PageResult<Message>>>

    @POST("chat/mute")
    fun muteChat(@Body body: RequestBody): Observable<NetResult<Any>>

    @POST("search/recommend-items")
    fun getSearchRecommends(): Observable<NetResult<SearchRecommendResult>>

    @POST("search/user")
    fun searchUser(@Body body: RequestBody): Observable<NetResult<PageResult<User>>>

    @POST("search/topic")
    fun searchTopic(@Body body: RequestBody): Observable<NetResult<PageResult<Topic>>>

    @POST("search/content")
    fun searchContent(@Body body: RequestBody): Observable<NetResult<PageResult<Content>>>

    @POST("app-check-update")
    fun getVersion(): Observable<NetResult<Version>>

    @GET
    fun getImageInfo(@Url url: String): Observable<ImageInfo>

    @POST("setting/notification/current")
    fun getNotificationConfig(): Observable<NetResult<NotificationConfig>>

    @POST("setting/notification/update")
    fun updateNotificationConfig(@Body body: RequestBody): Observable<NetResult<Any>>

    @POST("merchant/application/detail")
    fun getMerchantApplication(): Observable<NetResult<MerchantApplication>>

    @POST("merchant/application/create")
    fun createMerchantApplication(@Body body: RequestBody): Observable<NetResult<MerchantApplication>>

    @POST("content/delete")
    fun deleteContent(@Body body: RequestBody): Observable<NetResult<Any>>

    @POST("user/bind-wechat")
    fun bindWechat(@Body body: RequestBody): Observable<NetResult<Any>>

    /**
     * The action segment picks which content/ endpoint is hit, and the created or updated Content
     * is returned, unlike deleteContent, whose result is typed as Any.
     */
    @POST("content/{action}")
    fun publishContent(@Path("action") action: String, @Body body: RequestBody): Observable<NetResult<Content>>

    @POST("topic/sponsored")
    fun getTopicsCreated(@Body body: RequestBody): Observable<NetResult<PageResult<Topic>>>

    /**
     * content/brief returns a bare Content, while getContent returns a ContentDetailResult, so
     * callers cannot use the two results interchangeably.
     */
    @POST("content/brief")
    fun getContentBrief(@Body body: RequestBody): Observable<NetResult<Content>>
}

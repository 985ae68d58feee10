package cn.talneno.server

// Stand-in for Talneno's backend server, which can't be had here: the in-memory data and every endpoint of
// cn.talneno.net.Api (api/v1/...), answered in the envelope CoreNet reads. HTTP, files and pages: TalnenoServer.kt.
// Self-contained on purpose: it uses no app class, only Gson trees with the snake_case names the app's models read.

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import javax.imageio.ImageIO

/** A refusal: HTTP status [code], and the same code and [message] in the envelope's error. */
class ApiError(val code: Int, message: String) : Exception(message)

/** One part of a multipart upload. */
class Part(val name: String, val fileName: String?, val type: String?, val bytes: ByteArray)

internal fun fail(code: Int, message: String): Nothing = throw ApiError(code, message)

internal fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject().also { o -> v.forEach { (k, x) -> o.add(k.toString(), js(x)) } }
    is Iterable<*> -> JsonArray().also { a -> v.forEach { a.add(js(it)) } }
    else -> JsonPrimitive(v.toString())
}

internal fun obj(vararg p: Pair<String, Any?>) = JsonObject().also { o -> p.forEach { o.add(it.first, js(it.second)) } }

internal fun JsonObject.str(k: String): String? = get(k)?.takeIf { !it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
internal fun JsonObject.long(k: String): Long? = str(k)?.toDoubleOrNull()?.toLong()
internal fun JsonObject.list(k: String): List<JsonElement> = get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.toList() ?: emptyList()
internal fun JsonObject.strs(k: String): List<String> = list(k).filter { !it.isJsonNull }.map { if (it.isJsonPrimitive) it.asString else it.toString() }
internal fun JsonObject.longs(k: String): List<Long> = strs(k).mapNotNull { it.toDoubleOrNull()?.toLong() }
internal fun JsonObject.objs(k: String): List<JsonObject> = list(k).filter { it.isJsonObject }.map { it.asJsonObject }

internal class UserRec(val id: Long, val mobile: String, var name: String?, val createdAt: Long) {
    var avatar: String? = null; var intro: String? = null; var birthday: String? = null; var gender: String? = null
    var verificationType: String? = null; var verificationTitle: String? = null; var views = 0
    val settings = linkedMapOf("like" to true, "at" to true, "inform" to true, "comment" to true)
}
internal class GroupRec(val id: Long, val name: String, val keywords: List<String>, val icon: String?, val background: String?,
                        val color: String?, val description: String?)
internal class TopicRec(val id: Long, val name: String, val groupId: Long?, val userId: Long?, val description: String?,
                        val background: String?, val cover: String?, val createdAt: Long)
internal class PostRec(val id: Long, val userId: Long, val rootId: Long?, val createdAt: Long) {
    var groupId: Long? = null; var topicId: Long? = null; var text: String? = null; var images: List<String> = emptyList()
    var video: String? = null; var location: JsonElement? = null; var featured = false; var views = 0; var deleted = false
    val likes = LinkedHashMap<Long, Long>() // user id -> when
}
internal class CommentRec(val id: Long, val postId: Long, val userId: Long, val parentId: Long?, val detail: String, val createdAt: Long) {
    var deleted = false; val likes = LinkedHashMap<Long, Long>()
}
internal class NoteRec(val id: Long, val to: Long, val from: Long?, val type: String, val targetType: String, val targetId: Long?,
                       val sourceType: String?, val sourceId: Long?, val postId: Long?, val createdAt: Long) {
    var readAt: Long? = null; var inform: JsonObject? = null
}
/** A dated relation (follow, topic follow, group membership, visit); its id is the Record id. */
internal class Link(val id: Long, val from: Long, val to: Long, var at: Long)
internal class MsgRec(val id: Long, val from: Long, val to: Long, val type: String, val text: String?, val images: List<String>, val createdAt: Long) {
    var readAt: Long? = null
}
internal class Upload(val key: String, val type: String, var bytes: ByteArray?, val spec: String? = null, val width: Int = 0, val height: Int = 0)
private class SmsCode(val code: String, val expires: Long) { var tries = 0 }

/** The stand-in's state and endpoints; all of it behind one lock ([call], [file], [page] are synchronized). */
class Backend(dataPath: String) {
    @Volatile var baseUrl = "http://127.0.0.1/"
    private val rnd = SecureRandom()
    private val logLines = ArrayList<String>()
    private var seq = 1000L
    private fun nid() = ++seq
    private fun now() = System.currentTimeMillis()
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private fun fmt(t: Long?) = t?.let { dateFmt.format(Date(it)) }

    private val users = LinkedHashMap<Long, UserRec>()
    private val groups = LinkedHashMap<Long, GroupRec>()
    private val topics = LinkedHashMap<Long, TopicRec>()
    private val posts = LinkedHashMap<Long, PostRec>()
    private val comments = LinkedHashMap<Long, CommentRec>()
    private val notes = ArrayList<NoteRec>()
    private val follows = ArrayList<Link>()      // user -> user
    private val topicFollows = ArrayList<Link>() // user -> topic
    private val members = ArrayList<Link>()      // user -> group
    private val visits = ArrayList<Link>()       // visitor -> visited user
    private val msgs = ArrayList<MsgRec>()
    private val convIds = HashMap<String, Long>()
    private val mutes = HashSet<String>()        // "$me:$other"
    private val tokens = HashMap<String, Long>()
    private val codes = HashMap<String, SmsCode>()
    private val uploads = HashMap<String, Upload>()
    private val banners = LinkedHashMap<String, List<JsonObject>>()
    private val reports = ArrayList<JsonObject>()
    private val suggestions = ArrayList<JsonObject>()
    private val merchants = HashMap<Long, JsonObject>()
    private val agreement: JsonObject
    private val version: JsonObject
    private val welcome: JsonObject?
    private val routes = HashMap<String, Ctx.() -> Any?>()
    private val videoCover: String

    // ---------------------------------------------------------------- log (the SMS gateway writes here)

    val log: List<String> @Synchronized get() = ArrayList(logLines)

    @Synchronized fun log(line: String) {
        logLines += "${fmt(now())} $line"
        println("[talneno-server] $line")
    }

    /** The last SMS code sent to [mobile], as read back from the log. */
    fun lastSmsCode(mobile: String): String? =
        log.lastOrNull { it.contains("SMS to $mobile:") }?.let { Regex("验证码 (\\d{6})").find(it)?.groupValues?.get(1) }

    // ---------------------------------------------------------------- starting data

    init {
        val d = JsonParser.parseString(File(dataPath).readText(Charsets.UTF_8)).asJsonObject
        val t0 = now()
        fun ago(o: JsonObject) = t0 - (o.long("created_ago") ?: 0L) * 60_000L
        agreement = d.getAsJsonObject("agreement") ?: JsonObject()
        version = d.getAsJsonObject("version") ?: JsonObject()
        welcome = d.getAsJsonObject("welcome")?.let { w -> w.deepCopy().also { it.addProperty("image", seedImage(w.str("image"))) } }
        for (g in d.objs("groups")) {
            val id = g.long("id")!!
            groups[id] = GroupRec(id, g.str("name")!!, g.strs("keywords"), seedImage(g.str("icon")), seedImage(g.str("background")),
                g.str("color"), g.str("description"))
        }
        for (o in d.objs("users")) {
            val u = UserRec(o.long("id")!!, o.str("mobile")!!, o.str("name"), ago(o))
            u.gender = o.str("gender"); u.birthday = o.str("birthday"); u.intro = o.str("intro"); u.avatar = seedImage(o.str("avatar"))
            u.verificationType = o.str("verification_type"); u.verificationTitle = o.str("verification_title")
            users[u.id] = u
            o.longs("groups").forEach { members += Link(nid(), u.id, it, u.createdAt) }
        }
        d.list("follows").filter { it.isJsonArray && it.asJsonArray.size() == 2 }
            .forEach { follows += Link(nid(), it.asJsonArray[0].asLong, it.asJsonArray[1].asLong, t0 - 60_000L) }
        for (o in d.objs("topics")) {
            val t = TopicRec(o.long("id")!!, o.str("name")!!, o.long("group"), o.long("user"), o.str("description"),
                seedImage(o.str("background")), seedImage(o.str("cover")), ago(o))
            topics[t.id] = t
            o.longs("followers").forEach { topicFollows += Link(nid(), it, t.id, t0 - 60_000L) }
        }
        d.getAsJsonObject("banners")?.entrySet()?.forEach { (slug, list) ->
            banners[slug] = list.asJsonArray.map { b -> b.asJsonObject.deepCopy().also { it.addProperty("image", seedImage(it.str("image"))) } }
        }
        for (o in d.objs("posts")) {
            val p = PostRec(o.long("id")!!, o.long("user")!!, o.long("root"), ago(o))
            p.groupId = o.long("group"); p.topicId = o.long("topic"); p.text = o.str("text"); p.featured = o.str("featured") == "true"
            p.images = o.strs("images").mapNotNull { seedImage(it) }; p.location = o.get("location")
            o.longs("likes").forEach { p.likes[it] = p.createdAt + 60_000L }
            posts[p.id] = p
        }
        for (o in d.objs("comments")) {
            val c = CommentRec(o.long("id")!!, o.long("post")!!, o.long("user")!!, o.long("parent"), o.str("detail") ?: "", ago(o))
            o.longs("likes").forEach { c.likes[it] = c.createdAt + 60_000L }
            comments[c.id] = c
        }
        seq = maxOf(seq, (users.keys + groups.keys + topics.keys + posts.keys + comments.keys).maxOrNull() ?: 0L)
        videoCover = seedImage("color:#262626:720x1280")!!
        registerRoutes()
    }

    /** "color:#RRGGBB:WxH" in the data file: a placeholder image this server draws; http(s) URLs pass as they are. */
    private fun seedImage(spec: String?): String? {
        if (spec == null || !spec.startsWith("color:")) return spec
        val (w, h) = spec.substringAfterLast(":").split("x").map { it.toInt() }
        val key = "seed/${nid()}_w${w}_h$h.png"
        uploads[key] = Upload(key, "image/png", null, spec, w, h)
        return key
    }

    private fun draw(spec: String, w: Int, h: Int): ByteArray {
        val rgb = Integer.parseInt(spec.removePrefix("color:#").substringBefore(":"), 16)
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val row = IntArray(w)
        for (y in 0 until h) { // a light vertical shade so it reads as a picture
            val f = 0.25 * y / h
            fun ch(s: Int) = (((rgb shr s) and 255) * (1 - f) + 255 * f).toInt() shl s
            row.fill(ch(16) or ch(8) or ch(0)); img.setRGB(0, y, w, 1, row, 0, w)
        }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    // ---------------------------------------------------------------- dispatch

    internal inner class Ctx(val b: JsonObject, val me: UserRec?, val parts: Map<String, Part>) {
        val user: UserRec get() = me ?: fail(401, "请先登录")
        fun str(k: String) = b.str(k)
        fun text(k: String) = b.str(k)?.trim()?.takeIf { it.isNotEmpty() }
        fun id(k: String): Long? = b.long(k)
        fun need(k: String): Long = b.long(k) ?: fail(422, "缺少参数 $k")
        fun int(k: String, def: Int) = b.str(k)?.toDoubleOrNull()?.toInt() ?: def
        fun bool(k: String) = b.str(k)?.let { it == "true" || it == "1" }
        fun keyword() = text("keyword")
    }

    /** Answers POST api/v1/[path]: the HTTP status and the envelope. */
    @Synchronized fun call(path: String, token: String?, body: JsonObject, parts: Map<String, Part>): Pair<Int, JsonElement> {
        val route = routes[path] ?: return 404 to failJ(404, "接口不存在：$path")
        val me = token?.let { tokens[it] }?.let { users[it] }
        return try {
            200 to obj("status" to "success", "data" to route(Ctx(body, me, parts)), "error" to null,
                "request_id" to UUID.randomUUID().toString(), "time" to fmt(now()))
        } catch (e: ApiError) {
            e.code to failJ(e.code, e.message ?: "")
        } catch (e: Exception) {
            e.printStackTrace(); 500 to failJ(500, "服务器错误")
        }
    }

    internal fun failJ(code: Int, message: String) = obj("status" to "fail", "data" to null, "error" to obj("code" to code, "message" to message),
        "request_id" to UUID.randomUUID().toString(), "time" to fmt(now()))

    private fun on(vararg paths: String, f: Ctx.() -> Any?) = paths.forEach { routes[it] = f }

    // ---------------------------------------------------------------- lookups and counts

    private fun userOf(id: Long?) = id?.let { users[it] } ?: fail(404, "用户不存在")
    private fun postOf(id: Long?) = id?.let { posts[it] }?.takeIf { !it.deleted } ?: fail(404, "该动态已被删除")
    private fun commentOf(id: Long?) = id?.let { comments[it] }?.takeIf { !it.deleted } ?: fail(404, "该评论已被删除")
    private fun groupOf(id: Long?) = id?.let { groups[it] } ?: fail(404, "圈子不存在")
    private fun topicOf(id: Long?) = id?.let { topics[it] } ?: fail(404, "话题不存在")

    private fun livePosts() = posts.values.filter { !it.deleted }.sortedByDescending { it.createdAt }
    private fun liveComments(postId: Long) = comments.values.filter { it.postId == postId && !it.deleted }
    private fun replies(c: CommentRec) = comments.values.filter { it.parentId == c.id && !it.deleted }.sortedBy { it.createdAt }
    private fun forwards(p: PostRec) = posts.values.count { it.rootId == p.id && !it.deleted }
    private fun hot(p: PostRec) = p.likes.size * 2 + liveComments(p.id).size * 3 + forwards(p) * 2
    private fun byHot(l: List<PostRec>) = l.sortedWith(compareByDescending<PostRec> { hot(it) }.thenByDescending { it.createdAt })
    private fun topicPosts(t: TopicRec) = livePosts().filter { it.topicId == t.id }
    private fun topicScore(t: TopicRec) = topicPosts(t).size * 2 + topicFollows.count { it.to == t.id }
    private fun isFollowing(me: UserRec?, u: UserRec) = me != null && follows.any { it.from == me.id && it.to == u.id }
    private fun joined(me: UserRec?) = if (me == null) emptySet() else members.filter { it.from == me.id }.map { it.to }.toSet()
    private fun mentioned(s: String?) = if (s == null) emptyList() else Regex("@[^@\\[\\]]*\\[(\\d+)]").findAll(s).mapNotNull { it.groupValues[1].toLongOrNull() }.toList()
    private fun keyOk(k: String, video: Boolean) = k.startsWith("http") || uploads[k]?.let { it.type.startsWith("video") == video } == true
    private fun match(s: String?, kw: String?) = kw == null || (s ?: "").contains(kw, ignoreCase = true)

    private fun <T> page(c: Ctx, items: List<T>, meta: Map<String, Any?> = emptyMap(), render: (T) -> Any?): JsonObject {
        val per = c.int("per_page", 20).coerceIn(1, 100)
        val cur = c.int("page", 1).coerceAtLeast(1)
        val last = maxOf(1, (items.size + per - 1) / per)
        return obj("data" to items.drop((cur - 1) * per).take(per).map(render),
            "meta" to js(mapOf("total" to items.size, "current_page" to cur, "per_page" to per, "last_page" to last) + meta))
    }

    private fun record(l: Link, data: JsonElement) = obj("id" to l.id, "created_at" to fmt(l.at), "data" to data)

    private fun notify(to: Long, from: UserRec?, type: String, targetType: String, targetId: Long?,
                       sourceType: String? = null, sourceId: Long? = null, postId: Long? = null) {
        if (from?.id == to || users[to] == null) return
        if ((type == "like" || type == "follow") &&
            notes.any { it.to == to && it.from == from?.id && it.type == type && it.targetType == targetType && it.targetId == targetId }) return
        notes += NoteRec(nid(), to, from?.id, type, targetType, targetId, sourceType, sourceId, postId, now())
    }

    // ---------------------------------------------------------------- JSON shapes (snake_case of the app's models)

    /** Links in the data are paths of this server (u/, t/, c/, pages/...). */
    private fun linkUrl(path: String?) = path?.let { if (it.startsWith("http")) it else "$baseUrl$it" }
    private fun fileUrl(key: String?) = key?.let { if (it.startsWith("http")) it else "${baseUrl}files/$it" }

    /** model/Image: file is the key the app sends back; thumbs are OSS-style "url!thumb_x" of this server. */
    private fun imageJ(key: String?): JsonObject? = key?.let { k ->
        val u = fileUrl(k)!!
        val t = if (k.startsWith("http")) u else null
        obj("file" to k, "thumb_s" to (t ?: "$u!thumb_s"), "thumb_m" to (t ?: "$u!thumb_m"), "thumb_l" to (t ?: "$u!thumb_l"), "thumb_o" to u)
    }

    private fun videoJ(key: String?) = key?.let { obj("file" to it, "video_url" to fileUrl(it), "cover_url" to fileUrl(videoCover)) }

    private fun userJ(u: UserRec, me: UserRec?, withGroups: Boolean = false, hot: Boolean = false) = obj(
        "id" to u.id, "name" to u.name, "avatar" to fileUrl(u.avatar), "mobile" to (if (me?.id == u.id) u.mobile else null),
        "intro" to u.intro, "birthday" to u.birthday, "gender" to u.gender,
        "gender_text" to when (u.gender) { "male" -> "男"; "female" -> "女"; else -> null },
        "following_count" to follows.count { it.from == u.id }, "follower_count" to follows.count { it.to == u.id },
        "content_count" to posts.values.count { it.userId == u.id && !it.deleted }, "created_at" to fmt(u.createdAt),
        "is_followed" to isFollowing(me, u), "view_count" to u.views,
        "groups" to if (withGroups) members.filter { it.from == u.id }.mapNotNull { groups[it.to] }
            .map { obj("id" to it.id, "name" to it.name, "icon_image" to imageJ(it.icon)) } else null,
        "is_bind_wechat" to false,
        "hot_contents" to if (hot) livePosts().filter { it.userId == u.id }
            .sortedByDescending { it.images.isNotEmpty() || it.video != null }.take(3).map { postJ(it, me) } else null,
        "share_url" to "${baseUrl}u/${u.id}", "verification_type" to u.verificationType, "verification_title" to u.verificationTitle)

    private fun groupJ(g: GroupRec, me: UserRec?, withTopics: Boolean = false) = obj(
        "id" to g.id, "name" to g.name, "is_joined" to (g.id in joined(me)),
        "topics" to if (withTopics) topics.values.filter { it.groupId == g.id }.sortedByDescending { topicScore(it) }.map { topicJ(it, me) } else null,
        "content_count" to livePosts().count { it.groupId == g.id }, "topic_count" to topics.values.count { it.groupId == g.id },
        "keywords" to g.keywords, "icon_image" to imageJ(g.icon), "backgroud_image" to imageJ(g.background),
        "backgroud_color" to g.color, "description" to g.description, "share_url" to "${baseUrl}g/${g.id}")

    /** model/Topic (not in the first commit; shape from the census): hot_content(s) only when [hot]. */
    private fun topicJ(t: TopicRec, me: UserRec?, hot: Boolean = false): JsonObject {
        val best = if (hot) byHot(topicPosts(t)).take(3) else emptyList()
        return obj("id" to t.id, "name" to t.name, "content_count" to topicPosts(t).size,
            "follower_count" to topicFollows.count { it.to == t.id },
            "is_followed" to (me != null && topicFollows.any { it.from == me.id && it.to == t.id }),
            "hot_content" to best.firstOrNull()?.let { postJ(it, me) }, "hot_contents" to if (hot) best.map { postJ(it, me) } else null,
            "background_image" to imageJ(t.background), "cover" to imageJ(t.cover ?: t.background),
            "group" to t.groupId?.let { groups[it] }?.let { obj("id" to it.id, "name" to it.name) },
            "user" to t.userId?.let { users[it] }?.let { userJ(it, me) }, "share_url" to "${baseUrl}t/${t.id}", "description" to t.description)
    }

    private fun postJ(p: PostRec, me: UserRec?, nested: Boolean = true): JsonObject = obj(
        "id" to p.id, "user" to users[p.userId]?.let { userJ(it, me) },
        "group" to p.groupId?.let { groups[it] }?.let { groupJ(it, me) }, "topic" to p.topicId?.let { topics[it] }?.let { topicJ(it, me) },
        "text" to p.text, "images" to p.images.takeIf { it.isNotEmpty() }?.map { imageJ(it) }, "like_count" to p.likes.size,
        "comment_count" to liveComments(p.id).size, "forward_count" to forwards(p), "view_count" to p.views,
        "location" to p.location, "featured" to p.featured, "is_liked" to (me != null && me.id in p.likes), "created_at" to fmt(p.createdAt),
        "root_content" to if (nested) p.rootId?.let { posts[it] }?.takeIf { !it.deleted }?.let { postJ(it, me, false) } else null,
        "video" to videoJ(p.video), "share_url" to "${baseUrl}c/${p.id}")

    private fun commentJ(c: CommentRec, me: UserRec?, withReplies: Boolean = true): JsonObject {
        val rs = if (c.parentId == null) replies(c) else emptyList()
        return obj("id" to c.id, "user" to users[c.userId]?.let { userJ(it, me) }, "detail" to c.detail, "parent_id" to c.parentId,
            "like_count" to c.likes.size, "comment_count" to rs.size, "created_at" to fmt(c.createdAt),
            "comments" to if (withReplies) rs.take(3).map { commentJ(it, me, false) } else null, "is_liked" to (me != null && me.id in c.likes))
    }

    private fun noteJ(n: NoteRec, me: UserRec?): JsonObject {
        fun thing(type: String?, id: Long?): Any? = when (type) {
            "content" -> id?.let { posts[it] }?.takeIf { !it.deleted }?.let { postJ(it, me) }
            "comment" -> id?.let { comments[it] }?.takeIf { !it.deleted }?.let { commentJ(it, me, false) }
            "user" -> id?.let { users[it] }?.let { userJ(it, me) }
            "inform" -> n.inform
            else -> null
        }
        return obj("id" to n.id, "from_user" to n.from?.let { users[it] }?.let { userJ(it, me) }, "type" to n.type, "read_at" to fmt(n.readAt),
            "target_type" to n.targetType, "target" to thing(n.targetType, n.targetId), "source_type" to n.sourceType,
            "source" to thing(n.sourceType, n.sourceId), "content" to thing("content", n.postId), "created_at" to fmt(n.createdAt))
    }

    private fun msgJ(m: MsgRec, me: UserRec?) = obj("id" to m.id, "from_user" to users[m.from]?.let { userJ(it, me) },
        "to_user" to users[m.to]?.let { userJ(it, me) }, "message" to m.text, "read_at" to fmt(m.readAt), "created_at" to fmt(m.createdAt),
        "type" to m.type, "images" to m.images.map { imageJ(it) })

    private fun between(a: Long, b: Long) = msgs.filter { (it.from == a && it.to == b) || (it.from == b && it.to == a) }
    private fun convId(a: Long, b: Long) = convIds.getOrPut("${minOf(a, b)}:${maxOf(a, b)}") { nid() }
    private fun convJ(me: UserRec, other: UserRec): JsonObject {
        val last = between(me.id, other.id).lastOrNull()
        return obj("id" to convId(me.id, other.id), "user" to userJ(me, me), "chat_user" to userJ(other, me),
            "last_message" to last?.let { msgJ(it, me) },
            "unread_message_count" to msgs.count { it.from == other.id && it.to == me.id && it.readAt == null }, "updated_at" to fmt(last?.createdAt))
    }

    // ---------------------------------------------------------------- the endpoints

    private fun validName(n: String) = n.codePointCount(0, n.length) in 1..16 && n.none { it.isWhitespace() || it in "@:/[]#" }
    private fun nameFree(n: String, me: UserRec?) = users.values.none { it.id != me?.id && it.name.equals(n, ignoreCase = true) }

    private fun registerRoutes() {
        // sign-in: the SMS gateway is this server's log; WeChat and one-click sign-in can't be had here
        on("send-sms-code") {
            val mobile = mobile(this)
            val code = (100000 + rnd.nextInt(900000)).toString()
            codes[mobile] = SmsCode(code, now() + 10 * 60_000L)
            log("SMS to $mobile: 【Talneno】验证码 $code，10分钟内有效")
            obj("message" to "验证码已发送")
        }
        on("auth/verify-with-sms-code") {
            val mobile = mobile(this)
            val code = text("sms_code") ?: fail(422, "请输入验证码")
            val sent = codes[mobile]
            if (sent == null || sent.expires < now()) fail(422, "验证码已失效，请重新获取")
            if (sent.code != code) {
                if (++sent.tries >= 5) codes.remove(mobile)
                fail(422, "验证码错误")
            }
            codes.remove(mobile)
            var u = users.values.firstOrNull { it.mobile == mobile }
            val isNew = u == null
            if (u == null) {
                val id = nid()
                u = UserRec(id, mobile, "用户$id", now()).also { users[id] = it }
                welcome?.let { w ->
                    notify(id, null, "inform", "inform", null)
                    notes.last().inform = obj("id" to notes.last().id, "detail" to w.str("detail"), "type" to "welcome",
                        "image" to fileUrl(w.str("image")), "link" to linkUrl(w.str("link")))
                }
            }
            val token = ByteArray(24).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
            tokens[token] = u.id
            log("sign-in $mobile as user ${u.id}${if (isNew) " (new)" else ""}")
            obj("token" to token, "user" to userJ(u, u, withGroups = true), "is_new" to isNew)
        }
        on("auth/verify-with-wechat") { fail(503, "此服务器不提供微信登录，请使用手机验证码登录") }
        on("auth/verify-with-mobile-code") { fail(503, "此服务器不提供本机号码一键登录，请使用手机验证码登录") }
        on("user/bind-wechat") { user; fail(503, "此服务器不提供微信绑定") }

        // users
        on("user/check-name") {
            val n = text("name") ?: ""
            obj("is_name_available" to (validName(n) && nameFree(n, me)))
        }
        on("user/detail") {
            val u = userOf(id("id"))
            val v = me
            if (bool("visit") == true && v != null && v.id != u.id) {
                visits.firstOrNull { it.from == v.id && it.to == u.id }?.let { it.at = now(); visits.remove(it); visits += it }
                    ?: run { visits += Link(nid(), v.id, u.id, now()) }
                u.views++
            }
            userJ(u, me, withGroups = str("with")?.contains("groups") == true)
        }
        on("user/update-profile") {
            val u = user
            val n = text("name") ?: u.name ?: ""
            if (!validName(n) || !nameFree(n, u)) fail(422, "昵称非法或已被占用，请修改后重新提交")
            val intro = str("intro")?.trim()
            if ((intro?.length ?: 0) > 200) fail(422, "简介不能超过200字")
            text("avatar")?.let { if (!keyOk(it, false)) fail(422, "头像图片不存在，请重新上传"); u.avatar = it }
            u.name = n; if (b.has("intro")) u.intro = intro
            userJ(u, u, withGroups = true)
        }
        on("user/update-gender-and-birthday") {
            val u = user
            text("gender")?.let { if (it !in listOf("male", "female")) fail(422, "性别不正确"); u.gender = it }
            text("birthday")?.let {
                val f = SimpleDateFormat("yyyy-MM-dd").apply { isLenient = false }
                val d = try { f.parse(it) } catch (e: Exception) { null }
                if (d == null || d.time > now()) fail(422, "生日不正确")
                u.birthday = f.format(d)
            }
            userJ(u, u, withGroups = true)
        }
        on("user/follow") { follow(user, userOf(id("user_id"))); obj("is_followed" to true) }
        on("user/unfollow") { val me = user; val u = userOf(id("user_id")); follows.removeAll { it.from == me.id && it.to == u.id }; obj("is_followed" to false) }
        on("user/batch-follow") {
            val me = user
            b.longs("user_ids").mapNotNull { users[it] }.filter { it.id != me.id }.forEach { follow(me, it) }
            obj("message" to "关注成功")
        }
        on("user/followers") {
            val u = id("user_id")?.let { userOf(it) } ?: user
            page(this, follows.filter { it.to == u.id }.filter { match(users[it.from]?.name, keyword()) }.reversed()) { record(it, userJ(users[it.from]!!, me)) }
        }
        on("user/following") {
            val u = id("user_id")?.let { userOf(it) } ?: user
            page(this, follows.filter { it.from == u.id }.filter { match(users[it.to]?.name, keyword()) }.reversed()) { record(it, userJ(users[it.to]!!, me)) }
        }
        on("user/visitors") {
            val me = user
            if ((id("user_id") ?: me.id) != me.id) fail(403, "只能查看自己的访客")
            page(this, visits.filter { it.to == me.id }.filter { match(users[it.from]?.name, keyword()) }.reversed()) { record(it, userJ(users[it.from]!!, me)) }
        }
        on("user/contents") { val u = userOf(id("user_id")); page(this, livePosts().filter { it.userId == u.id }) { postJ(it, me) } }
        on("user/liked") {
            val u = userOf(id("user_id"))
            page(this, posts.values.filter { !it.deleted && u.id in it.likes }.sortedByDescending { it.likes[u.id] }) { postJ(it, me) }
        }
        on("user/recommend-items") {
            val hot = bool("with_hot_contents") == true
            users.values.filter { it.id != me?.id && !isFollowing(me, it) }
                .sortedWith(compareByDescending<UserRec> { u -> follows.count { it.to == u.id } }.thenByDescending { u -> posts.values.count { it.userId == u.id && !it.deleted } })
                .take(10).map { userJ(it, me, hot = hot) }
        }

        // groups
        on("group/index", "group/recommend-items") { groups.values.map { groupJ(it, me) } }
        on("group/detail") { groupJ(groupOf(id("id")), me, withTopics = true) }
        on("group/topics") { val g = id("id")?.takeIf { it != 0L }?.let { groupOf(it) }; page(this, topics.values.filter { g == null || it.groupId == g.id }.sortedByDescending { topicScore(it) }) { topicJ(it, me, hot = true) } }
        on("group/batch-join") {
            val me = user
            b.longs("group_ids").map { groupOf(it) }.filter { g -> members.none { it.from == me.id && it.to == g.id } }.forEach { members += Link(nid(), me.id, it.id, now()) }
            obj("message" to "加入成功")
        }
        on("group/batch-quit") { val me = user; val ids = b.longs("group_ids").toSet(); members.removeAll { it.from == me.id && it.to in ids }; obj("message" to "已退出") }
        on("group/user-suggest") {
            val me = user
            val n = text("name") ?: fail(422, "请输入圈子名称")
            if (groups.values.any { it.name == n }) fail(422, "圈子「$n」已存在")
            suggestions += obj("user_id" to me.id, "name" to n, "reason" to text("reason"), "created_at" to fmt(now()))
            log("group suggestion from user ${me.id}: $n")
            obj("message" to "已提交，我们会尽快审核")
        }
        on("group/contents") { val g = groupOf(id("id")); page(this, order(this, livePosts().filter { it.groupId == g.id })) { postJ(it, me) } }
        on("topic/contents") { val t = topicOf(id("id")); page(this, order(this, topicPosts(t))) { postJ(it, me) } }

        // topics
        on("topic/index") {
            val list = groups.values.map { g ->
                groupJ(g, me).also { it.add("topics", js(topics.values.filter { it.groupId == g.id }.sortedByDescending { topicScore(it) }.map { topicJ(it, me) })) }
            }
            if (bool("with_hot_topic") == true)
                listOf(obj("id" to 0, "name" to "热门", "is_joined" to false, "topics" to topics.values.sortedByDescending { topicScore(it) }.take(10).map { topicJ(it, me) })) + list
            else list
        }
        on("topic/detail") { topicJ(topicOf(id("id")), me, hot = true) }
        on("topic/create") {
            val me = user
            val n = text("name")?.trim('#', ' ')?.takeIf { it.isNotEmpty() } ?: fail(422, "请输入话题名称")
            if (n.length > 30 || n.any { it in "@[]" }) fail(422, "话题名称不能超过30字，也不能含有 @ [ ]")
            val g = id("group_id")?.let { groupOf(it) }
            topics.values.firstOrNull { it.name.equals(n, ignoreCase = true) }?.let { return@on obj("topic" to topicJ(it, me), "message" to "话题已存在") }
            val t = TopicRec(nid(), n, g?.id, me.id, null, null, null, now())
            topics[t.id] = t
            topicFollows += Link(nid(), me.id, t.id, now())
            obj("topic" to topicJ(t, me), "message" to "话题创建成功")
        }
        on("topic/follow") { val me = user; val t = topicOf(id("topic_id")); if (topicFollows.none { it.from == me.id && it.to == t.id }) topicFollows += Link(nid(), me.id, t.id, now()); obj("is_followed" to true) }
        on("topic/unfollow") { val me = user; val t = topicOf(id("topic_id")); topicFollows.removeAll { it.from == me.id && it.to == t.id }; obj("is_followed" to false) }
        on("topic/users") {
            val t = topicOf(id("id"))
            val counts = topicPosts(t).groupingBy { it.userId }.eachCount()
            page(this, counts.entries.sortedByDescending { it.value }.mapNotNull { users[it.key] }) { userJ(it, me) }
        }
        on("topic/following") {
            val u = id("user_id")?.let { userOf(it) } ?: user
            page(this, topicFollows.filter { it.from == u.id }.filter { match(topics[it.to]?.name, keyword()) }.reversed()) { record(it, topicJ(topics[it.to]!!, me)) }
        }
        on("topic/sponsored") {
            val u = id("user_id")?.let { userOf(it) } ?: user
            page(this, topics.values.filter { it.userId == u.id && match(it.name, keyword()) }.sortedByDescending { it.createdAt }) { topicJ(it, me) }
        }

        // home feeds
        on("home/featured") { page(this, livePosts().filter { it.featured }) { postJ(it, me) } }
        on("home/followed") {
            val me = user
            val people = follows.filter { it.from == me.id }.map { it.to }.toSet() + me.id
            val tags = topicFollows.filter { it.from == me.id }.map { it.to }.toSet()
            val first = int("page", 1) <= 1
            obj("users" to if (first) users.values.filter { it.id != me.id && it.id !in people }.take(5).map { userJ(it, me, hot = true) } else null,
                "topics" to if (first) tags.mapNotNull { topics[it] }.take(10).map { topicJ(it, me) } else null,
                "contents" to page(this, livePosts().filter { it.userId in people || it.topicId in tags }) { postJ(it, me) })
        }
        on("home/group") {
            val gid = id("group_id")
            val g = if (gid == null || gid == 0L) null else groupOf(gid)
            obj("users" to null, "topics" to if (int("page", 1) <= 1) topics.values.filter { g == null || it.groupId == g.id }
                .sortedByDescending { topicScore(it) }.take(10).map { topicJ(it, me) } else null,
                "contents" to page(this, livePosts().filter { g == null || it.groupId == g.id }) { postJ(it, me) })
        }
        on("home/topic") {
            val all = topics.values.sortedWith(compareByDescending<TopicRec> { topicScore(it) }.thenByDescending { it.createdAt })
            obj("recommend_topics" to all.filter { topicPosts(it).isNotEmpty() }.map { topicJ(it, me, hot = true) },
                "wait_for_answer_topics" to all.filter { topicPosts(it).isEmpty() }.take(10).map { topicJ(it, me) })
        }

        // posts
        on("content/create") { savePost(this, null) }
        on("content/update") { savePost(this, postOf(id("id")).also { if (it.userId != user.id) fail(403, "只能编辑自己的动态") }) }
        on("content/delete") {
            val p = postOf(id("id"))
            if (p.userId != user.id) fail(403, "只能删除自己的动态")
            p.deleted = true
            obj("message" to "已删除")
        }
        on("content/detail") {
            val p = postOf(id("id"))
            p.views++
            val top = liveComments(p.id).filter { it.parentId == null }.sortedWith(hotComments)
            val others = livePosts().filter { it.id != p.id && ((p.topicId != null && it.topicId == p.topicId) || (p.groupId != null && it.groupId == p.groupId)) }
            obj("content" to postJ(p, me), "comments" to page(Ctx(JsonObject(), me, emptyMap()), top) { commentJ(it, me) },
                "recommend_contents" to byHot(others).take(5).map { postJ(it, me) })
        }
        on("content/brief") { postJ(postOf(id("id")), me) }

        // comments
        on("comment/create") {
            val me = user
            val p = postOf(id("content_id"))
            val detail = str("detail")?.trim().orEmpty()
            if (detail.isEmpty()) fail(422, "评论内容不能为空")
            if (detail.length > 1000) fail(422, "评论不能超过1000字")
            addComment(me, p, id("parent_id")?.let { commentOf(it).also { c -> if (c.postId != p.id) fail(422, "回复的评论不属于该动态") } }, detail)
                .let { commentJ(it, me) }
        }
        on("comment/index") {
            val p = postOf(id("content_id"))
            val parent = id("parent_id")?.let { commentOf(it) }
            val list = liveComments(p.id).filter { it.parentId == parent?.id }
            val sorted = when {
                str("order_by") == "hot" -> list.sortedWith(hotComments)
                str("sort") == "asc" -> list.sortedBy { it.createdAt }
                else -> list.sortedByDescending { it.createdAt }
            }
            page(this, sorted) { commentJ(it, me) }
        }
        on("comment/detail") { commentJ(commentOf(id("id")), me) }
        on("comment/delete") {
            val c = commentOf(id("id"))
            if (c.userId != user.id && posts[c.postId]?.userId != user.id) fail(403, "只能删除自己的评论")
            c.deleted = true
            comments.values.filter { it.parentId == c.id }.forEach { it.deleted = true }
            obj("message" to "已删除")
        }

        on("like/toggle") {
            val me = user
            val (likes, owner) = when (str("likeable_type")) {
                "content" -> postOf(id("likeable_id")).let { it.likes to it.userId }
                "comment" -> commentOf(id("likeable_id")).let { it.likes to it.userId }
                else -> fail(422, "likeable_type 只能是 content 或 comment")
            }
            val liked = likes.remove(me.id) == null
            if (liked) {
                likes[me.id] = now()
                val type = str("likeable_type")!!
                val lid = id("likeable_id")!!
                notify(owner, me, "like", type, lid, postId = if (type == "content") lid else comments[lid]?.postId)
            }
            obj("is_liked" to liked, "like_count" to likes.size)
        }

        // search
        on("search/recommend-items") {
            obj("topics" to topics.values.sortedByDescending { topicScore(it) }.take(8).map { topicJ(it, me) },
                "contents" to byHot(livePosts()).take(5).map { postJ(it, me) })
        }
        on("search/user") { val k = keyword() ?: fail(422, "请输入关键词"); page(this, users.values.filter { match(it.name, k) }) { userJ(it, me) } }
        on("search/topic") {
            val k = keyword() ?: fail(422, "请输入关键词")
            page(this, topics.values.filter { match(it.name, k) || match(it.description, k) }.sortedByDescending { topicScore(it) }) { topicJ(it, me, hot = true) }
        }
        on("search/content") { val k = keyword() ?: fail(422, "请输入关键词"); page(this, livePosts().filter { match(it.text, k) }) { postJ(it, me) } }

        on("banner/get-by-slug") {
            (banners[str("slug") ?: ""] ?: emptyList()).map { b -> b.deepCopy().also { it.add("image", js(imageJ(b.str("image")))); it.addProperty("link", linkUrl(b.str("link"))) } }
        }

        // notifications
        on("notification/summary") {
            val mine = notes.filter { it.to == user.id && it.readAt == null }
            val counts = listOf("like", "comment", "at", "inform", "follow").associateWith { t -> mine.count { it.type == t } }
            val chat = msgs.count { it.to == user.id && it.readAt == null }
            js(counts + mapOf("message" to chat, "total" to mine.size + chat))
        }
        on("notification/index") {
            val type = text("type")
            page(this, notes.filter { it.to == user.id && (type == null || it.type == type) }.reversed()) { noteJ(it, me) }
        }
        on("notification/mark-as-read-by-type") {
            val type = text("type")
            notes.filter { it.to == user.id && it.readAt == null && (type == null || it.type == type) }.forEach { it.readAt = now() }
            obj("message" to "ok")
        }
        on("notification/mark-as-read-by-ids") {
            val ids = b.longs("ids").toSet()
            notes.filter { it.to == user.id && it.readAt == null && it.id in ids }.forEach { it.readAt = now() }
            obj("message" to "ok")
        }
        on("setting/notification/current") { js(user.settings) }
        on("setting/notification/update") {
            val s = user.settings
            s.keys.forEach { k -> bool(k)?.let { s[k] = it } }
            js(s)
        }

        // uploads (multipart part "file"); the files are served back from files/<key>
        on("upload/image") {
            user
            val part = parts["file"] ?: fail(422, "请选择图片")
            if (part.bytes.isEmpty()) fail(422, "图片是空的")
            val read = try { ImageIO.read(ByteArrayInputStream(part.bytes)) } catch (e: Exception) { null }
            var ext = (part.fileName ?: "").substringAfterLast('.', "").lowercase().takeIf { it.matches(Regex("[a-z0-9]{1,5}")) }
            if (read == null && ext !in listOf("jpg", "jpeg", "png", "gif", "webp", "heic", "bmp")) fail(422, "不支持的图片格式")
            ext = ext ?: "jpg"
            val size = read?.let { "_w${it.width}_h${it.height}" } ?: ""
            val key = "images/${nid()}$size.$ext"
            uploads[key] = Upload(key, part.type?.takeIf { it.startsWith("image/") } ?: "image/${if (ext == "jpg") "jpeg" else ext}",
                part.bytes, null, read?.width ?: 0, read?.height ?: 0)
            imageJ(key)
        }
        on("upload/video") {
            user
            val part = parts["file"] ?: fail(422, "请选择视频")
            if (part.bytes.isEmpty()) fail(422, "视频是空的")
            val ext = (part.fileName ?: "").substringAfterLast('.', "mp4").lowercase().takeIf { it.matches(Regex("[a-z0-9]{1,5}")) } ?: "mp4"
            val key = "videos/${nid()}.$ext"
            uploads[key] = Upload(key, "video/${if (ext == "mov") "quicktime" else ext}", part.bytes)
            videoJ(key)
        }

        // chat
        on("chat/send-message") {
            val me = user
            val to = userOf(id("to_user_id"))
            if (to.id == me.id) fail(422, "不能给自己发私信")
            val m = when (str("type")) {
                "text" -> {
                    val t = str("message")?.trim().orEmpty()
                    if (t.isEmpty()) fail(422, "消息不能为空")
                    if (t.length > 2000) fail(422, "消息不能超过2000字")
                    MsgRec(nid(), me.id, to.id, "text", t, emptyList(), now())
                }
                "image" -> {
                    val imgs = b.strs("images")
                    if (imgs.isEmpty() || imgs.any { !keyOk(it, false) }) fail(422, "图片不存在，请重新上传")
                    MsgRec(nid(), me.id, to.id, "image", null, imgs, now())
                }
                else -> fail(422, "不支持的消息类型")
            }
            msgs += m
            convId(me.id, to.id)
            msgJ(m, me)
        }
        on("chat/conversations") {
            val me = user
            msgs.filter { it.from == me.id || it.to == me.id }.map { if (it.from == me.id) it.to else it.from }.distinct()
                .mapNotNull { users[it] }.map { convJ(me, it) }.sortedByDescending { it.str("updated_at") }
        }
        on("chat/detail") {
            val me = user
            val other = userOf(id("with_user_id"))
            val all = between(me.id, other.id)
            val per = int("per_page", 30).coerceIn(1, 100)
            val older = id("start_message_id")?.let { s -> all.filter { it.id < s } } ?: all
            val shown = older.takeLast(per)
            all.filter { it.to == me.id && it.readAt == null }.forEach { it.readAt = now() }
            obj("data" to shown.reversed().map { msgJ(it, me) }, "meta" to obj("total" to all.size, "current_page" to 1, "per_page" to per,
                "last_page" to if (older.size > per) 2 else 1, "mute" to if ("${me.id}:${other.id}" in mutes) 1 else 0,
                "conversation" to convJ(me, other)))
        }
        on("chat/mute") {
            val me = user
            val other = userOf(id("to_user_id"))
            if (bool("mute") == true) mutes += "${me.id}:${other.id}" else mutes -= "${me.id}:${other.id}"
            obj("mute" to if ("${me.id}:${other.id}" in mutes) 1 else 0)
        }

        on("report-abuse") {
            val me = user
            val reasons = b.strs("reasons")
            if (reasons.isEmpty() && text("detail") == null) fail(422, "请选择举报类型或填写说明")
            val r = obj("id" to nid(), "user_id" to me.id, "reasons" to reasons, "detail" to text("detail"), "images" to b.strs("images"),
                "target_type" to text("target_type"), "target_id" to text("target_id"), "created_at" to fmt(now()))
            reports += r
            log("report from user ${me.id}: $r")
            obj("message" to "已收到，我们会尽快处理")
        }

        on("merchant/application/detail") { merchants[user.id] }
        on("merchant/application/create") {
            val me = user
            if (merchants.containsKey(me.id)) fail(422, "你已提交过入驻申请")
            val fields = listOf("merchant_name", "business_license_image", "applicant_name", "applicant_position", "contact_phone", "merchant_link", "business_scope")
            fields.forEach { if (text(it) == null) fail(422, "请填写完整的申请信息（$it）") }
            if (!keyOk(text("business_license_image")!!, false)) fail(422, "营业执照图片不存在，请重新上传")
            val a = obj("id" to nid(), "user" to userJ(me, me))
            fields.forEach { a.add(it, if (it == "business_license_image") js(imageJ(text(it))) else js(text(it))) }
            merchants[me.id] = a
            log("merchant application from user ${me.id}: ${text("merchant_name")}")
            a
        }

        on("terms/agreement") { obj("content" to agreement.str("protocol")) }
        on("app-check-update") {
            version.deepCopy().also { if (!it.has("download_url")) it.addProperty("download_url", "${baseUrl}pages/download") }
        }
    }

    private val hotComments = compareByDescending<CommentRec> { it.likes.size }.thenByDescending { replies(it).size }.thenByDescending { it.createdAt }

    private fun order(c: Ctx, l: List<PostRec>) = if (c.str("type") == "hot") byHot(l) else l

    private fun mobile(c: Ctx): String {
        val m = (c.str("mobile") ?: "").replace(" ", "").removePrefix("+")
        if (!m.matches(Regex("\\d{5,15}"))) fail(422, "请输入正确的手机号码")
        return m
    }

    private fun follow(me: UserRec, u: UserRec) {
        if (u.id == me.id) fail(422, "不能关注自己")
        if (follows.none { it.from == me.id && it.to == u.id }) {
            follows += Link(nid(), me.id, u.id, now())
            notify(u.id, me, "follow", "user", me.id)
        }
    }

    private fun savePost(c: Ctx, old: PostRec?): JsonObject {
        val me = c.user
        val text = c.str("text")?.trim()?.takeIf { it.isNotEmpty() }
        val images = c.b.strs("images")
        val video = c.text("video")
        val root = if (old == null) c.id("content_id")?.let { postOf(it) } else null
        if (text == null && images.isEmpty() && video == null && root == null && old?.rootId == null) fail(422, "说点什么吧")
        if ((text?.length ?: 0) > 5000) fail(422, "内容不能超过5000字")
        if (images.size > 9) fail(422, "最多9张图片")
        if (images.any { !keyOk(it, false) }) fail(422, "图片不存在，请重新上传")
        if (video != null && !keyOk(video, true)) fail(422, "视频不存在，请重新上传")
        val topic = c.id("topic_id")?.let { topicOf(it) }
        val group = c.id("group_id")?.takeIf { it != 0L }?.let { groupOf(it) } ?: topic?.groupId?.let { groups[it] }
        val p = old ?: PostRec(nid(), me.id, root?.id, now()).also { posts[it.id] = it }
        p.text = text; p.images = images; p.video = video; p.groupId = group?.id; p.topicId = topic?.id
        p.location = c.b.get("location")?.takeIf { it.isJsonObject }
        if (root != null && c.bool("as_comment") == true) addComment(me, root, null, text ?: "转发")
        return postJ(p, me)
    }

    private fun addComment(me: UserRec, p: PostRec, parent: CommentRec?, detail: String): CommentRec {
        val c = CommentRec(nid(), p.id, me.id, parent?.let { it.parentId ?: it.id }, detail, now())
        comments[c.id] = c
        val told = HashSet<Long>()
        if (parent != null) { notify(parent.userId, me, "comment", "comment", parent.id, "comment", c.id, p.id); told += parent.userId }
        if (p.userId !in told) { notify(p.userId, me, "comment", "content", p.id, "comment", c.id, p.id); told += p.userId }
        mentioned(detail).filter { it !in told }.distinct().forEach { notify(it, me, "at", "content", p.id, "comment", c.id, p.id) }
        return c
    }

    // ---------------------------------------------------------------- files and pages (for TalnenoServer)

    /** The stored bytes, content type and size of files/[key] (placeholders drawn on first use), or null. */
    @Synchronized fun file(key: String): Triple<ByteArray, String, IntArray>? {
        val u = uploads[key] ?: return null
        if (u.bytes == null && u.spec != null) u.bytes = draw(u.spec, u.width, u.height)
        return Triple(u.bytes ?: return null, u.type, intArrayOf(u.width, u.height))
    }

    /** The HTML page at [path] (pages/protocol|privacy|pact|download, u/ID, t/ID, c/ID, g/ID, or the index), or null. */
    @Synchronized fun page(path: String): Pair<String, String>? {
        val id = path.substringAfter('/', "").toLongOrNull()
        fun esc(s: String?) = (s ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        fun paras(s: String?) = (s ?: "").split("\n").filter { it.isNotBlank() }.joinToString("") { "<p>${esc(it)}</p>" }
        fun img(k: String?) = k?.let { "<img src=\"${esc(fileUrl(it))}\" style=\"max-width:100%\">" } ?: ""
        fun link(p: PostRec) = "<li><a href=\"${baseUrl}c/${p.id}\">${esc(p.text?.take(40) ?: "（图片）")}</a> · ${esc(users[p.userId]?.name)}</li>"
        return when {
            path == "pages/protocol" -> "服务协议" to paras(agreement.str("protocol"))
            path == "pages/privacy" -> "隐私政策" to paras(agreement.str("privacy"))
            path == "pages/pact" -> "社区规范" to paras(agreement.str("pact"))
            path == "pages/download" -> "下载 Talneno" to "<p>这个服务器没有安装包可供下载。</p>"
            path.startsWith("u/") -> users[id]?.let { u ->
                (u.name ?: "用户") to "${img(u.avatar)}${paras(u.intro)}<p>${follows.count { it.to == u.id }} 粉丝 · ${follows.count { it.from == u.id }} 关注</p>" +
                    "<ul>${livePosts().filter { it.userId == u.id }.take(20).joinToString("") { link(it) }}</ul>"
            }
            path.startsWith("t/") -> topics[id]?.let { t ->
                "#${t.name}" to "${img(t.background)}${paras(t.description)}<p>${topicPosts(t).size} 条动态</p><ul>${topicPosts(t).take(20).joinToString("") { link(it) }}</ul>"
            }
            path.startsWith("g/") -> groups[id]?.let { g ->
                g.name to "${img(g.background)}${paras(g.description)}<ul>${livePosts().filter { it.groupId == g.id }.take(20).joinToString("") { link(it) }}</ul>"
            }
            path.startsWith("c/") -> posts[id]?.takeIf { !it.deleted }?.let { p ->
                "${users[p.userId]?.name ?: ""}的动态" to "<p><a href=\"${baseUrl}u/${p.userId}\">${esc(users[p.userId]?.name)}</a> · ${fmt(p.createdAt)}</p>" +
                    paras(p.text) + p.images.joinToString("") { img(it) } + (p.video?.let { "<video src=\"${esc(fileUrl(it))}\" controls style=\"max-width:100%\"></video>" } ?: "") +
                    "<p>${p.likes.size} 赞 · ${liveComments(p.id).size} 评论</p>" +
                    "<ul>${liveComments(p.id).sortedBy { it.createdAt }.joinToString("") { "<li>${esc(users[it.userId]?.name)}：${esc(it.detail.replace(Regex("\\[\\d+]"), ""))}</li>" }}</ul>"
            }
            path.isEmpty() -> "Talneno" to "<p>Talneno 后端替身（stand-in）。接口：<code>${baseUrl}api/v1/</code></p><ul>" +
                listOf("pages/protocol" to "服务协议", "pages/privacy" to "隐私政策", "pages/pact" to "社区规范").joinToString("") { "<li><a href=\"$baseUrl${it.first}\">${it.second}</a></li>" } + "</ul>"
            else -> null
        }?.let { (title, body) ->
            title to "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
                "<title>${esc(title)}</title></head><body style=\"font-family:sans-serif;margin:16px;line-height:1.6\"><h2>${esc(title)}</h2>$body</body></html>"
        }
    }
}

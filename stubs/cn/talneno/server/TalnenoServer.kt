package cn.talneno.server

// Stand-in for Talneno's backend server, which can't be had here: a small HTTP server on 127.0.0.1 (JDK
// com.sun.net.httpserver) answering the app's api/v1/ endpoints from in-memory data (Backend.kt) loaded from
// stubs/backend-data.json; it also serves uploaded files (files/KEY, OSS-style "!thumb_x" and
// "?x-oss-process=image/info") and the app's web pages (pages/protocol, pages/privacy, pages/pact, u/ID, t/ID,
// c/ID, g/ID). The SMS gateway is its log (stdout and [log]); WeChat and one-click sign-in are refused.
//
//   val server = TalnenoServer("stubs/backend-data.json", 0).start()   // 0: any free port
//   server.baseUrl  // "http://127.0.0.1:PORT/", the app's domain; the API is baseUrl + "api/v1/"
//   server.lastSmsCode("13800000001")  // the code the SMS log line carries
//   server.stop()
//   java -cp CLASSES:GSON:KOTLIN_STDLIB cn.talneno.server.TalnenoServer 8080 [data.json]

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TalnenoServer @JvmOverloads constructor(dataPath: String = "stubs/backend-data.json", private val requestedPort: Int = 0) {
    val backend = Backend(dataPath)
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

    /** The port it listens on (the requested one before [start]). */
    val port: Int get() = http?.address?.port ?: requestedPort
    val baseUrl: String get() = "http://127.0.0.1:$port/"
    /** The server's log: SMS codes sent ("SMS to MOBILE: ... 验证码 CODE ..."), sign-ins, reports. */
    val log: List<String> get() = backend.log
    fun lastSmsCode(mobile: String): String? = backend.lastSmsCode(mobile)

    @Synchronized fun start(): TalnenoServer {
        check(http == null) { "already started" }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 50)
        pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "talneno-server").apply { isDaemon = true } }
        server.executor = pool
        server.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) { e.printStackTrace() } finally { ex.close() }
        }
        server.start()
        http = server
        backend.baseUrl = baseUrl
        backend.log("listening on $baseUrl")
        return this
    }

    @Synchronized fun stop() {
        http?.stop(0); pool?.shutdownNow()
        http = null; pool = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.removePrefix("/")
        when {
            path.startsWith("api/v1/") -> api(ex, path.removePrefix("api/v1/"))
            ex.requestMethod != "GET" && ex.requestMethod != "HEAD" -> send(ex, 405, "text/plain", "method not allowed".toByteArray())
            path.startsWith("files/") -> file(ex, path.removePrefix("files/"))
            else -> backend.page(path.removeSuffix("/"))?.let { send(ex, 200, "text/html; charset=utf-8", it.second.toByteArray()) }
                ?: send(ex, 404, "text/html; charset=utf-8", "<h3>404</h3>".toByteArray())
        }
    }

    private fun api(ex: HttpExchange, path: String) {
        if (ex.requestMethod != "POST") {
            return send(ex, 405, JSON, gson.toJson(backend.failJ(405, "请使用 POST")).toByteArray())
        }
        val bytes = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val parts = if (type.startsWith("multipart/", ignoreCase = true)) multipart(bytes, type) else emptyMap()
        val body = JsonObject()
        if (parts.isEmpty()) {
            try { JsonParser.parseString(String(bytes, Charsets.UTF_8)).takeIf { it.isJsonObject }?.asJsonObject?.entrySet()?.forEach { body.add(it.key, it.value) } }
            catch (e: Exception) { /* not JSON: no parameters */ }
        } else {
            parts.values.filter { it.fileName == null }.forEach { body.addProperty(it.name, String(it.bytes, Charsets.UTF_8)) }
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.trim()?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }
        val (code, json) = backend.call(path, token, body, parts)
        send(ex, code, JSON, gson.toJson(json).toByteArray())
    }

    /** files/KEY; "KEY!thumb_x" is the same file (no resizing here); "?x-oss-process=image/info" gives its size as OSS does. */
    private fun file(ex: HttpExchange, rawKey: String) {
        val key = URLDecoder.decode(rawKey.substringBefore('!'), "UTF-8")
        val (bytes, type, size) = backend.file(key) ?: return send(ex, 404, "text/plain", "not found".toByteArray())
        if ((ex.requestURI.rawQuery ?: "").contains("x-oss-process=image/info")) {
            val info = obj("FileSize" to obj("value" to bytes.size.toString()), "Format" to obj("value" to type.substringAfter('/')),
                "ImageHeight" to obj("value" to size[1].toString()), "ImageWidth" to obj("value" to size[0].toString()))
            return send(ex, 200, JSON, gson.toJson(info).toByteArray())
        }
        send(ex, 200, type, bytes)
    }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        val head = ex.requestMethod == "HEAD"
        ex.sendResponseHeaders(code, if (head || bytes.isEmpty()) -1 else bytes.size.toLong())
        if (!head && bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    /** Parts of a multipart/form-data body by name (Retrofit's @PartMap "file\"; filename=\"x.jpg" gives name file). */
    private fun multipart(body: ByteArray, type: String): Map<String, Part> {
        val boundary = type.substringAfter("boundary=", "").substringBefore(';').trim().trim('"')
        val out = LinkedHashMap<String, Part>()
        if (boundary.isEmpty()) return out
        val delim = "--$boundary".toByteArray()
        var at = indexOf(body, delim, 0)
        while (at >= 0) {
            val start = at + delim.size + 2 // past the delimiter and its CRLF (or the closing "--")
            val next = indexOf(body, delim, start)
            if (next < 0 || start > next - 2) break
            val chunk = body.copyOfRange(start, next - 2)
            val split = indexOf(chunk, "\r\n\r\n".toByteArray(), 0)
            if (split >= 0) {
                val head = String(chunk, 0, split, Charsets.UTF_8).split("\r\n")
                val disposition = head.firstOrNull { it.startsWith("Content-Disposition", true) } ?: ""
                val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition.substringAfter(':'))?.groupValues?.get(1)
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)?.let { URLDecoder.decode(it, "UTF-8") }
                val partType = head.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
                if (name != null) out[name] = Part(name, fileName, partType, chunk.copyOfRange(split + 4, chunk.size))
            }
            at = next
        }
        return out
    }

    private fun indexOf(data: ByteArray, what: ByteArray, from: Int): Int {
        var i = from
        val last = data.size - what.size
        while (i <= last) {
            if (data[i] == what[0]) {
                var j = 1
                while (j < what.size && data[i + j] == what[j]) j++
                if (j == what.size) return i
            }
            i++
        }
        return -1
    }

    companion object {
        private const val JSON = "application/json; charset=utf-8"

        /** Runs the stand-in: args = [port (default 8080), data file (default stubs/backend-data.json)]; stops on Ctrl-C. */
        @JvmStatic fun main(args: Array<String>) {
            val server = TalnenoServer(args.getOrNull(1) ?: "stubs/backend-data.json", args.getOrNull(0)?.toIntOrNull() ?: 8080).start()
            println("Talneno backend stand-in at ${server.baseUrl} (API ${server.baseUrl}api/v1/); SMS codes appear in this log")
            val done = CountDownLatch(1)
            Runtime.getRuntime().addShutdownHook(Thread { server.stop(); done.countDown() })
            done.await()
        }
    }
}

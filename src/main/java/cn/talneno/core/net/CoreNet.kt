/*
 * Builds Retrofit API clients whose OkHttp stack adds client identification headers to every
 * request and rewrites every response. createApi builds a fresh client each call. Its first
 * interceptor merges the fixed headers with the caller's injector, which is read again for each
 * request. Its second interceptor derives status, message and body from the server's JSON
 * envelope, and a 401 closes the shared Session.
 */
package cn.talneno.core.net

import android.os.Build

import cn.talneno.core.Core
import cn.talneno.core.store.Session
import cn.talneno.core.utils.AppUtils

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

import org.json.JSONObject
import org.json.JSONTokener

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object CoreNet {

    fun provideHeaders(): HashMap<String, String> {
        val deviceID = AppUtils.getAndroidID(Core.instance)
        val version = AppUtils.getVersionName()
        val os = Build.VERSION.SDK_INT.toString()

        return hashMapOf(
            "X-Client-Type" to "App-Android",
            "X-Client-Device-ID" to deviceID,
            "X-Client-Version" to version,
            "X-Client-OS-Version" to os
        )
    }

    /**
     * Uses add rather than set, so a name already on the request keeps its old value and gains a
     * second one.
     */
    fun generateHeaders(request: Request, data: Map<String, String>): Headers {
        val builder = request.headers.newBuilder()

        data.forEach {
            builder.add(it.key, it.value)
        }

        return builder.build()
    }

    private fun createHttpClient(baseUrl: String, headers: () -> Map<String, String>): OkHttpClient {
        // The pool keeps no idle connections and expires them after one nanosecond, so each
        // request opens a new connection.
        return okhttp3.OkHttpClient.Builder()
            .connectTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .connectionPool(ConnectionPool(0, 1, TimeUnit.NANOSECONDS))

            .addInterceptor(object : Interceptor{
                @Throws(IOException::class)
                override fun intercept(chain: Interceptor.Chain): Response {
                    val originalRequest = chain.request()

                    // In provideHeaders() + headers() the injector's map comes second, so it wins
                    // on duplicate keys.
                    return chain.proceed(originalRequest.newBuilder()
                        .headers(generateHeaders(originalRequest, provideHeaders() + headers()))
                        .build())
                }
            })
            .addInterceptor(object : Interceptor {
                @Throws(IOException::class)
                override fun intercept(chain: Interceptor.Chain): Response {
                    val response = chain.proceed(chain.request())

                    var code = response.code
                    // Empty-success codes become 200, and their empty body is later replaced with
                    // "{}" so converters still get JSON.
                    if (code == 202 || code == 204) {
                        code = 200
                    }
                    var message = response.message
                    // string() consumes the body, which is why a new body is built from
                    // responseString below.
                    val body = response.body?.string()?.trim { it <= ' ' } ?: ""
                    val responseString = if (body == "null" || body.isEmpty()) "{}" else body

                    try {
                        val bodyObject = JSONTokener(responseString).nextValue()
                        // A 200 carrying {"status":"fail","error":{"code":403}} becomes a 403 with
                        // the original message, and a missing field keeps the current value.
                        // Retrofit then treats the non-2xx code as an error.
                        if (bodyObject is JSONObject && bodyObject.optString("status") == "fail") {
                            val error = bodyObject.optJSONObject("error") ?: JSONObject()
                            code = error.optInt("code", code)
                            message = error.optString("message", message)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // 401 时关闭会话
                    if (response.code == 401) {
                        // Only the server's own status is checked, so an envelope error code of
                        // 401 on a 200 leaves the session open.
                        Session.close()
                    }

                    // When the server sent no content type, the rebuilt body falls back to
                    // application/json.
                    return Response.Builder()
                        .code(code)
                        .message(message)
                        .headers(response.headers)
                        .networkResponse(response.networkResponse)
                        .body(responseString.toResponseBody(response.body?.contentType() ?: "application/json".toMediaTypeOrNull()))
                        .protocol(response.protocol)
                        .request(chain.request())
                        .build()
                }
            })
            .build()
    }

    fun <T> createApi(baseUrl: String, api: Class<T>, headerInjector: () -> Map<String, String>): T {
        // Each call creates its own OkHttpClient and Retrofit instance, using RxJava 2 call
        // adapters and the shared Core.gson.
        val retrofit = Retrofit.Builder()
            .client(createHttpClient(baseUrl, headerInjector))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(Core.gson))
            .baseUrl(baseUrl)
            .build()

        return retrofit.create(api)
    }
}

/*
 * Wraps a remote music HTTP API whose endpoints are picked by a `types` query parameter: search,
 * stream link, cover image and lyrics, plus a plain byte download. Every endpoint call goes
 * through `get`, which builds the URL from `baseUrl`, waits on the shared `RateLimiter` before
 * each attempt, runs the blocking OkHttp call on the IO dispatcher and retries HTTP 429 and 5xx
 * with a growing delay. Each endpoint then parses the JSON text and turns an `error` field or a
 * blank or "null" URL into an `IOException`. `download` skips `get`, so it has no rate limiting or
 * retries.
 */
package com.garberen.player.data.api

import com.garberen.player.data.model.StreamInfo
import com.garberen.player.data.model.Track
import java.io.IOException
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 封装 GD 音乐台公开 API。
 */
class MusicApi(
    private val limiter: RateLimiter,
    private val client: OkHttpClient,
    private val baseUrl: () -> String = { BASE_URL },
) {

    /** 以 GET query 发请求，返回响应文本；携带限流与重试。 */
    private suspend fun get(vararg params: Pair<String, String>): String {
        // `baseUrl` is a lambda read on every call, so the host can change between requests.
        // `addQueryParameter` percent-encodes keywords and ids.
        val url = baseUrl().toHttpUrl().newBuilder().apply {
            params.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()

        var attempt = 0
        while (true) {
            // The limiter is acquired before every attempt, retries included, so retries also
            // count against the rate limit.
            limiter.acquire()
            try {
                return withContext(Dispatchers.IO) {
                    val req = Request.Builder()
                        .url(url)
                        .header("User-Agent", UA)
                        .get()
                        .build()
                    client.newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) throw HttpStatusException(resp.code)
                        resp.body?.string() ?: throw IOException("响应为空")
                    }
                }
            } catch (e: HttpStatusException) {
                // With `MAX_RETRY` at 2, repeated 503 responses wait 1500 ms and then 3000 ms,
                // making three requests in total, before throwing "HTTP 503" with the
                // retried-2-times hint. Network errors and empty bodies are not caught here and
                // fail at once.
                val retryable = e.code == 429 || e.code in 500..599
                if (retryable && attempt < MAX_RETRY) {
                    attempt++
                    delay(1500L * attempt) // 退避
                } else {
                    val hint = if (retryable) "HTTP ${e.code}（接口忙，已自动重试 $attempt 次）" else "HTTP ${e.code}"
                    throw IOException(hint)
                }
            }
        }
    }

    /** 提取 API 返回的错误信息（`{ "error": ... }`）；没有时返回 null。 */
    private fun errorMessage(text: String): String? {
        val t = text.trim()
        // Array responses, such as search results, return null without parsing, and malformed JSON
        // also yields null through `runCatching`.
        if (!t.startsWith("{")) return null
        return runCatching {
            val obj = JSONObject(t)
            if (obj.has("error")) obj.optString("error") else null
        }.getOrNull()
    }

    // ---------- 四个端点 ----------

    /** 搜索（返回扁平 Track 列表）。响应无法解析时返回空。 */
    suspend fun search(source: String, keyword: String, count: Int = 20, pages: Int = 1): List<Track> {
        val text = get(
            "types" to "search",
            "source" to source,
            "name" to keyword,
            "count" to count.toString(),
            "pages" to pages.toString(),
        )
        // An `error` object takes precedence: it becomes the exception message before any array
        // parsing is tried.
        errorMessage(text)?.let { throw IOException(it) }
        val arr = runCatching { JSONArray(text.trim()) }.getOrNull() ?: return emptyList()
        // For example, "netease_album" gives "netease"; a source with no underscore stays whole.
        val siteTag = source.substringBefore('_')
        val out = ArrayList<Track>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects, or that `Track.from` rejects with null, are dropped
            // silently rather than failing the whole search.
            val obj = arr.optJSONObject(i) ?: continue
            Track.from(obj, siteTag)?.let { out.add(it) }
        }
        return out
    }

    /** 获取播放直链。url 可能为空或为 "null"。 */
    suspend fun streamUrl(source: String, id: String, br: Int): StreamInfo {
        val text = get(
            "types" to "url",
            "source" to source,
            "id" to id,
            "br" to br.toString(),
        )
        val obj = runCatching { JSONObject(text.trim()) }.getOrElse { throw IOException("返回格式异常") }
        val url = obj.optString("url")
        // A literal "null" string is treated the same as a missing URL.
        if (url.isBlank() || url == "null") {
            val reason = obj.optString("error").ifBlank { "该音质暂无版权或无可用地址" }
            throw IOException(reason)
        }
        return StreamInfo(
            url,
            obj.optInt("br", br),
            obj.optLong("size", 0L),
        )
    }

    /** 获取封面图片 URL。 */
    suspend fun picUrl(source: String, picId: String, size: Int = 500): String {
        val text = get(
            "types" to "pic",
            "source" to source,
            "id" to picId,
            "size" to size.toString(),
        )
        val obj = runCatching { JSONObject(text.trim()) }.getOrElse { throw IOException("返回格式异常") }
        val url = obj.optString("url")
        if (url.isBlank() || url == "null") {
            throw IOException(obj.optString("error").ifBlank { "封面获取失败" })
        }
        return url
    }

    /** 获取歌词，返回 (原文, 翻译或null)。 */
    suspend fun lyric(source: String, lyricId: String): Pair<String, String?> {
        val text = get(
            "types" to "lyric",
            "source" to source,
            "id" to lyricId,
        )
        val obj = runCatching { JSONObject(text.trim()) }.getOrElse { throw IOException("返回格式异常") }
        // A missing original lyric becomes an empty string, while a missing or blank translation
        // becomes null, matching the return type.
        val lrc = obj.optString("lyric").let { if (it == "null") "" else it }
        val tlyric = obj.optString("tlyric").let { if (it == "null" || it.isBlank()) null else it }
        return lrc to tlyric
    }

    /** 直接下载指定 URL 的二进制内容。 */
    suspend fun download(url: String): ByteArray = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url).header("User-Agent", UA).get().build()
        // A non-2xx response fails immediately with its status code, with no retry.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            resp.body?.bytes() ?: throw IOException("响应为空")
        }
    }

    // Kept private so that only the retry loop in `get` can tell status failures apart; callers
    // still see a plain `IOException`.
    private class HttpStatusException(val code: Int) : IOException("HTTP $code")

    companion object {
        const val BASE_URL = "https://music-api.gdstudio.xyz/api.php"
        const val UA = "GarbeRen/1.0 (Android)"
        const val DEFAULT_QUALITY = 999
        /**
         * Counts retries after the first attempt, not total attempts.
         */
        private const val MAX_RETRY = 2
        val SOURCES = listOf("netease", "kugou", "joox", "bilibili")
        const val DEFAULT_SOURCE = "netease"
    }
}

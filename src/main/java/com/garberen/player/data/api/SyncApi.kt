/*
 * Sends the whole favorites snapshot as one authenticated JSON PUT and maps every outcome to a
 * SyncResult instead of throwing. The base URL and token are read through the providers on each
 * access, so changed settings apply to the next call. A call is checked against disabled(), then
 * the URL is parsed, albums, artists and tracks are flattened into one items array tagged by kind,
 * and the HTTP status is mapped. The work runs on the IO dispatcher because OkHttp's execute
 * blocks the thread.
 */
package com.garberen.player.data.api

import com.garberen.player.data.db.FavAlbum
import com.garberen.player.data.db.FavArtist
import com.garberen.player.data.db.FavTrack
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 服务端收藏库客户端：把收藏快照 PUT 到服务端的 `/api/favorites`。
 *
 * 未配置端点、地址格式不对、鉴权失败、请求出错等场景都返回 typed 结果，不抛异常。
 */
class SyncApi(
    private val baseUrlProvider: () -> String,
    private val tokenProvider: () -> String
) {
    /**
     * Built on first use and then reused for every later sync.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    private val baseUrl: String
        get() = baseUrlProvider().trim().trimEnd('/')

    private val token: String
        get() = tokenProvider().trim()

    /** 端点或 Token 缺一即视为未启用。 */
    fun disabled(): Boolean = baseUrl.isEmpty() || token.isEmpty()

    /**
     * PUT 整份收藏快照。
     */
    suspend fun syncFavorites(
        albums: List<FavAlbum>,
        artists: List<FavArtist>,
        tracks: List<FavTrack>
    ): SyncResult = withContext(Dispatchers.IO) {
        if (disabled()) return@withContext SyncResult.Disabled
        // Input without a scheme, such as "example.com", parses to null and yields Failed with a
        // hint.
        val url = runCatching { baseUrl.toHttpUrlOrNull() }.getOrNull()
            ?: return@withContext SyncResult.Failed("服务端地址格式不对，要带 http:// 或 https://")
        val endpoint = url.newBuilder().addPathSegments("api/favorites").build()
        val body = runCatching {
            val items = JSONArray()
            for (a in albums) {
                items.put(
                    JSONObject()
                        .put("kind", "album")
                        .put("ref_id", a.albumKey)
                        .put("name", a.album)
                        .put("artist", a.artist)
                )
            }
            // Artists have no separate id, so the artist name serves as both ref_id and name, with
            // no artist field.
            for (ar in artists) {
                items.put(
                    JSONObject()
                        .put("kind", "artist")
                        .put("ref_id", ar.artist)
                        .put("name", ar.artist)
                )
            }
            for (t in tracks) {
                items.put(
                    JSONObject()
                        .put("kind", "track")
                        .put("ref_id", t.key)
                        .put("name", t.name)
                        .put("artist", t.artists)
                        .put("album", t.album)
                )
            }
            // Any exception while building the JSON turns into a serialization Failed result, not
            // a thrown error.
            JSONObject().put("items", items).toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())
        }.getOrElse { return@withContext SyncResult.Failed("收藏数据序列化失败") }
        val request = Request.Builder().url(endpoint).put(body)
            .header("Authorization", "Bearer $token")
            .build()
        try {
            // use closes the response whichever branch is taken.
            client.newCall(request).execute().use { resp ->
                when {
                    resp.isSuccessful -> SyncResult.Ok
                    // 401 is kept separate so a bad token can be told apart from other errors; any
                    // other non-2xx code, such as 500, becomes "HTTP 500".
                    resp.code == 401 -> SyncResult.Unauthorized
                    else -> SyncResult.Failed("HTTP ${resp.code}")
                }
            }
        } catch (e: Throwable) {
            // Timeouts and connection errors land here; the message may be null.
            SyncResult.Failed(e.message)
        }
    }
}

package com.garberen.player.data

import androidx.room.Room
import com.garberen.player.data.api.KugouApi
import com.garberen.player.data.api.MusicApi
import com.garberen.player.data.api.RateLimiter
import com.garberen.player.data.cache.AppCache
import com.garberen.player.data.db.AppDatabase
import com.garberen.player.data.model.Track
import com.garberen.player.data.repo.MusicRepository
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment

fun track(id: String, source: String = "netease", artist: String = "A") =
    Track(id, "Song $id", listOf(artist), "Album", "p$id", id, source)

fun tracksJson(vararg ids: String) = ids.joinToString(",", "[", "]") {
    """{"id":"$it","name":"Song $it","artist":["A"],"album":"Album","pic_id":"p$it","lyric_id":"$it"}"""
}

/** Music API stand-in on 127.0.0.1: records each query, answers with [reply] (status to body). */
class FakeApi : AutoCloseable {
    val hits = CopyOnWriteArrayList<Map<String, String>>()
    @Volatile var reply: (Map<String, String>) -> Pair<Int, String> = { 200 to "[]" }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val kv = it.split('=', limit = 2)
                kv[0] to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
            } + ("path" to ex.requestURI.path)
            hits += q
            val (code, body) = reply(q)
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val base: String get() = "http://127.0.0.1:${server.address.port}"
    override fun close() = server.stop(0)
}

/** The app's own objects on Robolectric's context: in-memory Room, AppCache, MusicApi aimed at [api]. */
class Env : AutoCloseable {
    val api = FakeApi()
    val context = RuntimeEnvironment.getApplication()
    val db: AppDatabase = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    private val client = OkHttpClient()
    val cache = AppCache(context, client)
    private val music = MusicApi(RateLimiter(minGapMs = 0), client, baseUrl = { api.base + "/api.php" })
    val repo = MusicRepository(cache, music, KugouApi(music), db)

    override fun close() {
        db.close()
        cache.mediaCache.release()
        api.close()
    }
}

/*
 * Tests the repository's network paths against env.api, whose reply function each test swaps and
 * whose hits record each request's query parameters. It covers the 24-hour search cache with stale
 * fallback, the bitrate ladder of streamUrl, kugou tracks and their covers, and when partly cached
 * audio counts as cached. Cache age is tested by rewriting an api_cache row's updatedAt through
 * age rather than by waiting.
 */
package com.garberen.player.data

import androidx.media3.datasource.cache.ContentMetadataMutations
import com.garberen.player.data.db.ApiCacheEntity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RepositoryNetworkTest {
    private val env = Env()
    private val repo = env.repo
    private val api = env.api
    private val dao = env.db.apiCacheDao()

    @After fun tearDown() = env.close()

    private fun searches() = api.hits.count { it["types"] == "search" }

    /** Moves the cached entry of [key] [hours] into the past. */
    private suspend fun age(key: String, hours: Long) {
        val e = dao.get(key)!!
        // Keeps key and JSON but backdates updatedAt, so only the freshness check changes.
        dao.put(ApiCacheEntity(e.key, e.json, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hours)))
    }

    @Test fun searchIsCachedPerTrimmedLowercaseKeywordFor24Hours() = runBlocking {
        // The repeated id "1" is dropped, leaving tracks 1 and 2.
        api.reply = { 200 to tracksJson("1", "2", "1") }
        val first = repo.search("netease", "Hello", 1)
        assertEquals(listOf("1", "2") to false, first.tracks.map { it.id } to first.fromCache)
        // The key is "search|source|keyword|page" with the keyword trimmed and lowercased, so this
        // call hits the cache and sends no second request.
        val again = repo.search("netease", "  hello ", 1)
        assertEquals(first.tracks to true, again.tracks to again.fromCache)
        assertEquals(1, searches())

        age("search|netease|hello|1", 23)
        assertTrue(repo.search("netease", "hello", 1).fromCache)
        // At 23 hours the entry is still used; at 25 it is refetched, so the limit lies between.
        age("search|netease|hello|1", 25)
        assertFalse(repo.search("netease", "hello", 1).fromCache)
        assertEquals(2, searches())

        assertEquals(1 to 2, repo.stats().let { it.apiCount to it.trackCount })
        repo.clearSearchCache()
        // clearSearchCache empties both the api_cache row and the stored tracks.
        assertEquals(0 to 0, repo.stats().let { it.apiCount to it.trackCount })
    }

    @Test fun failedSearchFallsBackToStaleCacheAndKeepsTheError() = runBlocking {
        api.reply = { 200 to tracksJson("1") }
        repo.search("netease", "x", 1)
        age("search|netease|x|1", 48)
        api.reply = { 404 to "" }
        // The 48-hour entry is too old to serve, but when the request fails it is returned anyway,
        // with fromCache true and the HTTP error kept.
        val stale = repo.search("netease", "x", 1)
        assertEquals(listOf("1") to true, stale.tracks.map { it.id } to stale.fromCache)
        assertEquals("HTTP 404", stale.error)
        // A forced refresh that fails falls back to the cache in the same way.
        assertEquals(stale.tracks, repo.search("netease", "x", 1, forceRefresh = true).tracks)

        val none = repo.search("netease", "other", 1)
        assertEquals(emptyList<Any>() to false, none.tracks to none.fromCache)
        // With no cache to fall back on, the result is empty and carries the error.
        assertEquals("HTTP 404", none.error)
    }

    @Test fun emptyResultsAreNotCached() = runBlocking {
        api.reply = { 200 to "[]" }
        assertTrue(repo.search("netease", "x", 1).tracks.isEmpty())
        // An empty result writes no cache row.
        assertNull(dao.get("search|netease|x|1"))

        api.reply = { 200 to tracksJson("1") }
        repo.search("netease", "x", 1)
        api.reply = { 200 to "[]" }
        assertTrue(repo.search("netease", "x", 1, forceRefresh = true).tracks.isEmpty())
        api.reply = { 404 to "" }
        // The empty forced refresh did not overwrite the earlier row, so the failed refresh below
        // still finds track 1.
        assertEquals(listOf("1"), repo.search("netease", "x", 1, forceRefresh = true).tracks.map { it.id })
    }

    /**
     * Answers with a URL only for the bitrates in ok, and otherwise with an error naming the
     * requested bitrate.
     */
    private fun urlReply(ok: Set<Int>): (Map<String, String>) -> Pair<Int, String> = { q ->
        val br = q["br"]!!.toInt()
        200 to if (br in ok) """{"url":"http://127.0.0.1/a.mp3","br":$br,"size":9}""" else """{"url":null,"error":"no $br"}"""
    }

    private fun brs() = api.hits.filter { it["types"] == "url" }.map { it["source"] + ":" + it["br"] }

    @Test fun streamUrlWalksTheBitrateLadder() = runBlocking {
        api.reply = urlReply(setOf(128))
        assertEquals(128, repo.streamUrl(track("1"), 999).br)
        // Requesting 999 tries 999, 320 and 128 in turn and stops at the first that has a URL.
        assertEquals(listOf("netease:999", "netease:320", "netease:128"), brs())

        api.hits.clear()
        api.reply = urlReply(setOf(320))
        // The walk starts at the requested rate, so a 320 request that succeeds sends one query.
        assertEquals(320, repo.streamUrl(track("1"), 320).br)
        assertEquals(listOf("netease:320"), brs())

        api.hits.clear()
        api.reply = urlReply(emptySet())
        try {
            repo.streamUrl(track("1"), 320); fail()
        } catch (e: Exception) {
            // When no rate has a URL, the error of the last attempt (128) is thrown.
            assertEquals("no 128", e.message)
        }
        assertEquals(listOf("netease:320", "netease:128"), brs())

        api.hits.clear()
        try {
            repo.streamUrl(track("1", source = "kugou"), 128); fail()
        } catch (_: Exception) {
        }
        // A kugou track sends one query, at 999, even though 128 was asked for.
        assertEquals(listOf("kugou:999"), brs())
    }

    @Test fun kugouTracksCarryTheirSourceAndACoverCachedCoverFinds() = runBlocking {
        api.reply = { q ->
            when {
                q["path"] == "/img" -> 200 to "IMG"
                q["types"] == "pic" -> 200 to """{"url":"${api.base}/img"}"""
                else -> 200 to """[{"id":"k1","name":"n","artist":"A","pic_id":"P9"}]"""
            }
        }
        val t = repo.search("kugou", "n", 1).tracks.single()
        // The kugou result keeps its source, and its picId is its id, "k1", not the pic_id field.
        assertEquals("kugou" to "k1", t.source to t.picId)
        assertEquals("kugou", api.hits.first()["source"])
        // The second search is served from cache and yields an equal track.
        assertEquals(t, repo.search("kugou", "n", 1).tracks.single())

        assertNull(repo.cachedCover(t))
        // loadCover asks for the pic URL, downloads /img and stores it, after which cachedCover
        // finds the same file.
        val file = repo.loadCover(t)
        assertNotNull(file)
        assertEquals(file, repo.cachedCover(t))
        assertEquals("IMG", file!!.readText())
    }

    /** Writes bytes [from, to) of a 10-byte audio resource into the media cache. */
    private fun writeAudio(key: String, from: Long, to: Long) {
        val c = env.cache.mediaCache
        // A known length of 10 is what lets the cache judge whether all bytes are present.
        c.applyContentMetadataMutations(key, ContentMetadataMutations().also { ContentMetadataMutations.setContentLength(it, 10) })
        // The span is locked before writing and released only after commitFile, in the order the
        // media cache requires for a write.
        val hole = c.startReadWrite(key, from, to - from)
        val f = c.startFile(key, from, to - from)
        f.writeBytes(ByteArray((to - from).toInt()))
        c.commitFile(f, to - from)
        c.releaseHoleSpan(hole)
    }

    @Test fun aCachedPrefixIsPartialAudio() {
        val t = track("1")
        writeAudio(t.cacheKey, 0, 4)
        // Bytes 0..4 of 10 are only a prefix, so the audio is not counted as cached and
        // dropPartialAudio removes the key.
        assertFalse(repo.isAudioCached(t))
        repo.dropPartialAudio(t)
        assertFalse(t.cacheKey in env.cache.mediaCache.keys)

        writeAudio(t.cacheKey, 0, 4)
        writeAudio(t.cacheKey, 4, 10)
        // Two spans covering 0..10 make the audio complete, and dropPartialAudio leaves it in
        // place.
        assertTrue(repo.isAudioCached(t))
        repo.dropPartialAudio(t)
        assertTrue(repo.isAudioCached(t))
    }
}

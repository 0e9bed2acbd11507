package com.garberen.player.data.repo

import androidx.room.withTransaction
import com.garberen.player.data.api.KugouApi
import com.garberen.player.data.api.LrcParser
import com.garberen.player.data.api.MusicApi
import com.garberen.player.data.api.SyncApi
import com.garberen.player.data.api.SyncResult
import com.garberen.player.data.cache.AppCache
import com.garberen.player.data.db.ApiCacheEntity
import com.garberen.player.data.db.AppDatabase
import com.garberen.player.data.db.FavAlbum
import com.garberen.player.data.db.FavArtist
import com.garberen.player.data.db.FavTrack
import com.garberen.player.data.db.PlayStat
import com.garberen.player.data.db.PlaylistTrackEntity
import com.garberen.player.data.db.PlaylistWithCount
import com.garberen.player.data.db.TrackEntity
import com.garberen.player.data.model.CacheStats
import com.garberen.player.data.model.GroupType
import com.garberen.player.data.model.LyricLine
import com.garberen.player.data.model.SearchResult
import com.garberen.player.data.model.StreamInfo
import com.garberen.player.data.model.Track
import com.garberen.player.data.model.TrackCodec
import com.garberen.player.data.stats.ListeningStats
import com.garberen.player.data.stats.RangeStats
import com.garberen.player.data.stats.StatsRange
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Single source of truth with a cache-first strategy:
 *  1. return the fresh response cache when within TTL
 *  2. otherwise hit the network, and persist the result
 *  3. on network failure, fall back to whatever local data exists (even stale)
 */
class MusicRepository(
    private val cache: AppCache,
    private val api: MusicApi,
    private val kugou: KugouApi,
    internal val db: AppDatabase,
    private val sync: SyncApi? = null,
) {
    private val dao = db.apiCacheDao()
    private val trackDao = db.trackDao()
    private val favDao = db.favDao()
    internal val playStatDao = db.playStatDao()
    internal val playlistDao = db.playlistDao()
    internal val playDailyDao = db.playDailyDao()

    // Fire-and-forget syncs run here. SupervisorJob so one failed push never cancels
    // the others; a mutex so snapshots sent to the server are never reordered.
    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val syncMutex = Mutex()
    private val _pushResults = MutableSharedFlow<SyncResult>(extraBufferCapacity = 16)
    /** The result of every automatic push, in the order they ran. */
    val pushResults: SharedFlow<SyncResult> = _pushResults

    /**
     * Search. Page size fixed at 20; cache keyed per source+keyword+page.
     */
    suspend fun search(source: String, keyword: String, page: Int, forceRefresh: Boolean = false): SearchResult {
        // Keywords differing only in case or surrounding spaces share one cache entry. The
        // untrimmed keyword is still what gets sent to the search.
        val key = "search|$source|${keyword.trim().lowercase()}|$page"
        if (!forceRefresh) {
            readCache(key, source)?.let { return SearchResult(it, fromCache = true) }
        }
        return try {
            // distinctBy keeps the first occurrence, so the search ranking is preserved.
            val fresh = rawSearch(source, keyword, count = 20, page = page).distinctBy { it.key }
            writeCache(key, fresh, source)
            SearchResult(fresh, fromCache = false)
        } catch (e: Throwable) {
            // even when forcing a refresh, a stale cache beats showing nothing
            val stale = readCache(key, source, ignoreTtl = true)
            // The error is reported even when stale results are shown.
            if (stale != null) SearchResult(stale, fromCache = true, error = e.message)
            else SearchResult(emptyList(), fromCache = false, error = e.message)
        }
    }

    /**
     * Tracks of an album, derived from a search on "album + artist" filtered by the
     * album name. Cache-first, then network, then whatever is in the local track table.
     */
    suspend fun albumTracks(
        source: String,
        album: String,
        artist: String = "",
        forceRefresh: Boolean = false,
    ): SearchResult {
        val key = "album2|$source|${album.trim().lowercase()}|${artist.trim().lowercase()}"
        if (!forceRefresh) {
            readCache(key, source)?.let { return SearchResult(it, fromCache = true) }
        }
        return try {
            val query = if (artist.isBlank()) album else "$album $artist"
            // This source is searched directly, while the others use the "<source>_album" search
            // type.
            val raw = if (source == "kugou") rawSearch(source, query, count = 20, page = 1)
            else api.search("${source}_album", query, 20, 1)
            // Fallback order: album and artist both match, then album only, then the raw result
            // unfiltered. Album matching ignores case, and artist names are trimmed and lowercased
            // on both sides.
            val strictMatches = raw.filter { t ->
                t.album.equals(album, true) &&
                    (artist.isBlank() || t.artists.any { it.trim().lowercase() == artist.trim().lowercase() })
            }
            val looseMatches = if (strictMatches.isNotEmpty()) strictMatches else raw.filter { it.album.equals(album, true) }
            val matched = if (looseMatches.isNotEmpty()) looseMatches else raw
            val distinct = matched.distinctBy { it.key }
            writeCache(key, distinct, source)
            SearchResult(distinct, fromCache = false)
        } catch (e: Throwable) {
            // The offline fallback looks up by album name only, across every source and artist.
            // The response cache is not consulted here.
            val stale = trackDao.byAlbum(album).map { it.toTrack() }
            if (stale.isNotEmpty()) SearchResult(stale, fromCache = true, error = e.message)
            else SearchResult(emptyList(), fromCache = false, error = e.message)
        }
    }

    /**
     * Tracks by an artist: a search on the artist name, filtered to entries that
     * credit that artist (falling back to the whole result when none do).
     */
    suspend fun artistTracks(
        source: String,
        artist: String,
        forceRefresh: Boolean = false,
    ): SearchResult {
        val key = "artist2|$source|${artist.trim().lowercase()}"
        if (!forceRefresh) {
            readCache(key, source)?.let { return SearchResult(it, fromCache = true) }
        }
        return try {
            val raw = rawSearch(source, artist, count = 30, page = 1)
            // Names are matched as substrings in both directions, so "Jay" credits "Jay Chou" and
            // "Jay Chou" credits "Jay".
            val credited = raw.filter { t ->
                t.artists.any { a ->
                    a.equals(artist, ignoreCase = true) ||
                        a.contains(artist, ignoreCase = true) ||
                        artist.contains(a, ignoreCase = true)
                }
            }
            val matched = if (credited.isNotEmpty()) credited else raw
            // exact credits first
            val sorted = matched.sortedByDescending { t -> t.artists.any { it.equals(artist, ignoreCase = true) } }
            val distinct = sorted.distinctBy { it.key }
            writeCache(key, distinct, source)
            SearchResult(distinct, fromCache = false)
        } catch (e: Throwable) {
            val stale = trackDao.byArtist(artist).map { it.toTrack() }
            if (stale.isNotEmpty()) SearchResult(stale, fromCache = true, error = e.message)
            else SearchResult(emptyList(), fromCache = false, error = e.message)
        }
    }

    /** Tracks for an album or artist group named [name]. */
    suspend fun tracksForGroup(
        type: GroupType,
        name: String,
        source: String,
        artist: String = "",
    ): SearchResult = when (type) {
        GroupType.ALBUM -> albumTracks(source, name, artist)
        GroupType.ARTIST -> artistTracks(source, name)
    }

    /** Stream URL for [track] at [br] kbps. Falls back through bitrates if the requested tier fails. */
    suspend fun streamUrl(track: Track, br: Int): StreamInfo {
        // This source gets a single attempt with no bitrate fallback, and br is not passed to it.
        if (track.source == "kugou") return kugou.streamUrl(track)
        // distinct() keeps each tier once, in order: br=320 gives [320, 128] and br=192 gives
        // [192, 320, 128]. Only the last tier's error is thrown.
        val ladder = listOf(br, 320, 128).distinct()
        var lastError: Throwable? = null
        for (b in ladder) {
            try {
                return api.streamUrl(track.source, track.id, b)
            } catch (e: Throwable) {
                lastError = e
            }
        }
        throw lastError ?: IOException("没有可用的播放地址")
    }

    /** Resolve cover art to a local file, downloading and caching it when missing. */
    suspend fun loadCover(track: Track): File? {
        if (track.source == "kugou") {
            cache.existingCover(track.id)?.let { return it }
            return try {
                val coverUrl = kugou.coverUrl(track) ?: return null
                val bytes = kugou.download(coverUrl)
                // Empty downloads are not saved, so the next call tries again.
                if (bytes.isEmpty()) return null
                withContext(Dispatchers.IO) {
                    cache.saveBytes(cache.coverFile(track.id), bytes)
                }
                // The file is returned through existingCover, so the caller gets whatever the
                // cache reports after the write.
                cache.existingCover(track.id)
            } catch (_: Throwable) {
                null
            }
        }
        // picId falls back to the track id, and a track with neither is given no cover. Covers for
        // the other source are always keyed by track.id.
        val picId = track.picId.ifBlank { track.id }
        if (picId.isBlank()) return null
        cache.existingCover(picId)?.let { return it }
        return try {
            val url = api.picUrl(track.source, picId, 500)
            val bytes = api.download(url)
            if (bytes.isEmpty()) return null
            withContext(Dispatchers.IO) {
                cache.saveBytes(cache.coverFile(picId), bytes)
            }
            cache.existingCover(picId)
        } catch (_: Throwable) {
            null
        }
    }

    fun cachedCover(picId: String): File? = cache.existingCover(picId)
    fun cachedCover(track: Track): File? = cache.existingCover(track.picId.ifBlank { track.id })

    /** Parsed lyrics for a track; cached raw JSON {lyric, tlyric}. */
    suspend fun loadLyric(track: Track): List<LyricLine> {
        // A track without a lyric id gets no lyrics and makes no network call, whatever its
        // source.
        if (track.lyricId.isBlank()) return emptyList()
        cache.existingLyric(track.lyricId)?.let { return parseLyricFile(it) }
        return try {
            val (lyric, tlyric) = if (track.source == "kugou") {
                kugou.lyric(track)
            } else {
                api.lyric(track.source, track.lyricId)
            }
            // A null translation is stored as "", and parseLyricFile turns a blank tlyric back
            // into null, so cached and fresh parses match.
            val json = JSONObject().apply {
                put("lyric", lyric)
                put("tlyric", tlyric ?: "")
            }.toString()
            withContext(Dispatchers.IO) {
                cache.saveBytes(cache.lyricFile(track.lyricId), json.toByteArray())
            }
            LrcParser.parse(lyric, tlyric)
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * An unreadable or malformed cache file gives no lyrics rather than an error.
     */
    private fun parseLyricFile(file: File): List<LyricLine> = try {
        val obj = JSONObject(file.readText())
        LrcParser.parse(obj.optString("lyric"), obj.optString("tlyric").ifBlank { null })
    } catch (_: Throwable) {
        emptyList()
    }

    fun isAudioCached(track: Track): Boolean = cache.isAudioCached(track.cacheKey)

    /** Drop a partially downloaded audio file; a fully cached one is kept. */
    fun dropPartialAudio(track: Track) {
        // Only an incomplete file is removed. A fully cached one stays.
        if (cache.isAudioCached(track.cacheKey)) return
        cache.removeAudio(track.cacheKey)
    }

    // ---- favorites ----

    fun favoriteAlbums(): Flow<List<FavAlbum>> = favDao.albums()
    fun favoriteArtists(): Flow<List<FavArtist>> = favDao.artists()
    fun favoriteTracks(): Flow<List<FavTrack>> = favDao.tracks()

    /** Keys of every track that was played, favorited or added to a playlist. */
    suspend fun heardKeys(): Set<String> {
        val played = playStatDao.allKeys()
        val favs = favDao.tracksOnce().map { it.key }
        val inLists = playlistDao.allTrackKeys()
        return (played + favs + inLists).toSet()
    }

    /** Coarse signatures (normalized name+artist) for cross-source duplicate matching. */
    suspend fun heardSignatures(): Set<String> {
        val names = playStatDao.allOnce().map { signature(it.name, it.artists) }
        val favNames = favDao.tracksOnce().map { signature(it.name, it.artists) }
        return (names + favNames).toSet()
    }

    /**
     * Case and all whitespace are removed, so ("Hello World", "Adele") becomes "helloworld|adele".
     */
    private fun signature(name: String, artists: String): String =
        (name + "|" + artists).lowercase().filter { !it.isWhitespace() }

    suspend fun isTrackFavorite(key: String): Boolean = (favDao.hasTrack(key) > 0)

    /** Current total number of saved song favorites. */
    suspend fun favoriteCount(): Int = favDao.totalCount()

    /**
     * Push the local favorites up to the sync server. Fire-and-forget; the result goes to
     * [pushResults]. Serialized through [syncMutex] so an older snapshot can never land
     * after a newer one.
     */
    private suspend fun pushFavorites() {
        val api = sync ?: return
        if (api.disabled()) return
        // This returns as soon as the job is queued. The favorites are read inside the lock, so
        // each push sends the database state at its turn, not at the moment of the call.
        syncScope.launch {
            try {
                syncMutex.withLock {
                    val albums = favDao.albumsOnce()
                    val artists = favDao.artistsOnce()
                    val tracks = favDao.tracksOnce()
                    _pushResults.tryEmit(api.syncFavorites(albums, artists, tracks))
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so cancelling syncScope still stops the job. Every
                // other failure is dropped.
                throw e
            } catch (_: Throwable) {
            }
        }
    }

    /** Toggle favorite for a song. Returns the new favorited state. */
    suspend fun toggleTrackFavorite(track: Track): Boolean {
        val was = favDao.hasTrack(track.key) > 0
        // The return value is the state after the toggle, and the push is queued either way.
        if (!was) favDao.addTrack(FavTrack.from(track))
        else favDao.removeTrack(track.key)
        pushFavorites()
        return !was
    }

    suspend fun removeTrackFavorite(key: String) {
        favDao.removeTrack(key)
        pushFavorites()
    }

    /** Key an album is favorited under. Ties to the resolved cover. */
    fun albumKeyOf(source: String, artist: String, album: String, picId: String): String =
        "$source|$artist|$album|$picId"

    fun albumKeyOf(track: Track): String =
        albumKeyOf(track.source, track.artistText, track.album.ifBlank { track.name }, track.picId)

    suspend fun isAlbumFavorite(track: Track): Boolean = (favDao.hasAlbum(albumKeyOf(track)) > 0)
    suspend fun isArtistFavorite(artist: String): Boolean = (favDao.hasArtist(artist) > 0)

    suspend fun toggleAlbumFavorite(track: Track): Boolean {
        val key = albumKeyOf(track)
        val was = favDao.hasAlbum(key) > 0
        if (!was) {
            favDao.addAlbum(
                FavAlbum(
                    albumKey = key,
                    album = track.album.ifBlank { track.name },
                    artist = track.artistText,
                    picId = track.picId,
                    source = track.source,
                    createdAt = System.currentTimeMillis(),
                )
            )
        } else favDao.removeAlbum(key)
        pushFavorites()
        return !was
    }

    /**
     * The first credited artist is used, or artistText when the artist list is empty.
     */
    suspend fun toggleArtistFavorite(track: Track): Boolean =
        toggleArtistFavorite(artistKeyOf(track), track.source, track.picId)

    /** The artist a track's 收藏歌手 follows. */
    fun artistKeyOf(track: Track): String = track.artists.firstOrNull() ?: track.artistText

    suspend fun toggleArtistFavorite(artist: String, source: String, picId: String): Boolean {
        val was = favDao.hasArtist(artist) > 0
        if (!was) {
            favDao.addArtist(
                FavArtist(artist = artist, picId = picId, source = source, createdAt = System.currentTimeMillis())
            )
        } else favDao.removeArtist(artist)
        pushFavorites()
        return !was
    }

    suspend fun removeAlbumFavorite(albumKey: String) {
        favDao.removeAlbum(albumKey)
        pushFavorites()
    }

    suspend fun removeArtistFavorite(artist: String) {
        favDao.removeArtist(artist)
        pushFavorites()
    }

    /** Push the full local favorites set to the sync server. */
    suspend fun syncFavoritesNow(): SyncResult {
        val api = sync ?: return SyncResult.Disabled
        if (api.disabled()) return SyncResult.Disabled
        // This shares syncMutex with pushFavorites, so a manual sync never interleaves with a
        // background push.
        return syncMutex.withLock {
            val albums = favDao.albumsOnce()
            val artists = favDao.artistsOnce()
            val tracks = favDao.tracksOnce()
            api.syncFavorites(albums, artists, tracks)
        }
    }

    // ---- cache management ----

    suspend fun stats(): CacheStats = withContext(Dispatchers.IO) {
        CacheStats(
            audioBytes = cache.audioBytes(),
            imageBytes = cache.imageBytes(),
            lyricBytes = cache.lyricBytes(),
            apiCount = dao.count(),
            trackCount = trackDao.count(),
        )
    }

    suspend fun clearSearchCache() {
        // This also empties the track table, which is the offline fallback for albumTracks and
        // artistTracks.
        dao.clear()
        trackDao.clear()
    }

    suspend fun clearAudioCache(): Unit = withContext(Dispatchers.IO) { cache.clearAudio() }

    suspend fun clearImageAndLyricCache(): Unit = withContext(Dispatchers.IO) { cache.clearImagesAndLyrics() }

    // ---- play statistics ----

    /** Record time spent on [track]; [countAsPlay] counts an actual play session. */
    suspend fun addPlayTime(track: Track, deltaMs: Long, countAsPlay: Boolean): Unit =
        // The extension (AddPlayTime.kt) accumulates play_stat and mirrors the session into the
        // per-day ledger used by the range reports, in one transaction.
        addPlayTime(deltaMs, countAsPlay, track)

    fun topPlayed(limit: Int = 8): Flow<List<PlayStat>> = playStatDao.top(limit)
    fun recentPlayed(limit: Int = 20): Flow<List<PlayStat>> = playStatDao.recent(limit)
    /**
     * The sum is null when there are no rows and is reported as 0.
     */
    fun totalPlayCount(): Flow<Int> = playStatDao.totalPlays().map { it ?: 0 }
    fun totalPlayedMs(): Flow<Long> = playStatDao.totalMs().map { it ?: 0L }

    // ---- listening statistics ----

    /** How many times one track has actually been played (0 if never). */
    suspend fun playCountOf(key: String): Int = withContext(Dispatchers.IO) {
        playStatDao.find(key)?.playCount ?: 0
    }

    /** Wipe the play history AND the per-day ledger behind the reports. */
    suspend fun clearPlayStats(): Unit = withContext(Dispatchers.IO) {
        playStatDao.clear()
        playDailyDao.clear()
    }

    /** A listening report for [range], anchored at [now]. */
    suspend fun rangeStats(range: StatsRange, now: Long = System.currentTimeMillis()): RangeStats =
        withContext(Dispatchers.IO) {
            val daily = playDailyDao.dailyTotals()
            // This takes the ten top entries since the first day of the range.
            val top = playDailyDao.topSince(
                ListeningStats.rangeStartDay(range, now),
                10,
            )
            ListeningStats.build(range, daily, top, now)
        }

    // ---- playlists ----

    fun playlists(): Flow<List<PlaylistWithCount>> = playlistDao.withCounts()
    fun playlistTracks(id: Long): Flow<List<PlaylistTrackEntity>> = playlistDao.tracksOf(id)

    /** Which playlists already contain this track. */
    suspend fun playlistIdsOf(trackKey: String): Set<Long> = withContext(Dispatchers.IO) {
        playlistDao.playlistIdsOf(trackKey).toSet()
    }

    suspend fun deletePlaylist(id: Long): Unit = withContext(Dispatchers.IO) {
        // The delete runs as one transaction, so its changes land together or not at all. The
        // schema has no cascade, so the playlist's tracks are deleted with it here.
        db.withTransaction { deletePlaylistInTransaction(id) }
    }

    /** Append a track. Returns false when it was already there (no duplicates). */
    suspend fun addToPlaylist(id: Long, track: Track): Boolean = withContext(Dispatchers.IO) {
        // The check and the insert are separate calls, so the false return only covers duplicates
        // already present at the check.
        if (playlistDao.contains(id, track.key) > 0) return@withContext false
        playlistDao.insertTrack(PlaylistTrackEntity.from(id, track))
        true
    }

    suspend fun removeFromPlaylist(id: Long, trackKey: String): Unit = withContext(Dispatchers.IO) {
        playlistDao.removeTrack(id, trackKey)
    }

    // ---- internals ----

    @Throws(IOException::class)
    private suspend fun rawSearch(source: String, keyword: String, count: Int, page: Int): List<Track> =
        if (source == "kugou") kugou.search(keyword, page, count)
        else api.search(source, keyword, count, page)

    private suspend fun readCache(key: String, source: String, ignoreTtl: Boolean = false): List<Track>? {
        val entry = dao.get(key) ?: return null
        // An entry written 25 hours ago is older than the 24-hour TTL and counts as a miss. The
        // stale fallbacks pass ignoreTtl so they can still use it.
        if (!ignoreTtl && System.currentTimeMillis() - entry.updatedAt > API_CACHE_TTL_MS) {
            return null
        }
        // Decoded tracks get the part of source before the first underscore, so "x_album" decodes
        // as "x", and a source with no underscore is used whole. Duplicate keys are dropped, and
        // an empty decode returns null so the caller treats it as a miss.
        return TrackCodec.decode(entry.json, source.substringBefore('_')).distinctBy { it.key }.takeIf { it.isNotEmpty() }
    }

    private suspend fun writeCache(key: String, tracks: List<Track>, source: String) {
        // Empty results are never stored, so an empty response cannot replace a useful entry. That
        // entry stays available to the stale fallback.
        if (tracks.isEmpty()) return
        dao.put(ApiCacheEntity(key, TrackCodec.encode(tracks), System.currentTimeMillis()))
        trackDao.upsert(tracks.map { TrackEntity.from(it) })
    }

    companion object {
        /** Lifetime of a cached API response: 24 hours. */
        private val API_CACHE_TTL_MS: Long = TimeUnit.HOURS.toMillis(24)
    }
}

/*
 * Exercises the Room database and the repository on it under Robolectric. It covers a hand-built
 * version 4 file opened through AppDatabase.get to check the migration, then favourite toggles,
 * playlist rules, reactive playlist counts and play-time totals. Each test instance gets its own
 * Env, released in tearDown. Only the migration test touches the process-wide AppDatabase
 * instance, and it clears that instance before and after so other tests never see it. Repository
 * calls are suspend functions, so each test body runs in runBlocking.
 */
package com.garberen.player.data

import android.database.sqlite.SQLiteDatabase
import com.garberen.player.data.db.AppDatabase
import com.garberen.player.data.db.PlaylistEntity
import com.garberen.player.data.repo.createPlaylist
import com.garberen.player.data.repo.renamePlaylist
import com.garberen.player.data.stats.StatsRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DatabaseRulesTest {
    private val env = Env()
    private val repo = env.repo
    private val t1 = track("1")
    private val t2 = track("2")

    @After fun tearDown() = env.close()

    @Test fun v4FileMigratesOntoImplSchemaAndKeepsFavourites() = runBlocking {
        // The v4 tables exactly as AppDatabase_Impl creates them; MIGRATION_4_5 adds the rest and
        // Room then validates every table against the _Impl's TableInfo.
        val file = env.context.getDatabasePath("garberen.db").apply { parentFile!!.mkdirs() }
        // The file is written with plain SQLite so Room sees a version 4 database it did not
        // create.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf(
                "CREATE TABLE `fav_album` (`albumKey` TEXT NOT NULL, `album` TEXT NOT NULL, `artist` TEXT NOT NULL, `picId` TEXT NOT NULL, `source` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`albumKey`))",
                "CREATE TABLE `fav_artist` (`artist` TEXT NOT NULL, `picId` TEXT NOT NULL, `source` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`artist`))",
                "CREATE TABLE `fav_track` (`key` TEXT NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `artists` TEXT NOT NULL, `album` TEXT NOT NULL, `picId` TEXT NOT NULL, `lyricId` TEXT NOT NULL, `source` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`key`))",
                "CREATE TABLE `api_cache` (`key` TEXT NOT NULL, `json` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))",
                "CREATE TABLE `track` (`key` TEXT NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `artists` TEXT NOT NULL, `album` TEXT NOT NULL, `picId` TEXT NOT NULL, `lyricId` TEXT NOT NULL, `source` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))",
                "CREATE TABLE `play_stat` (`key` TEXT NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `artists` TEXT NOT NULL, `album` TEXT NOT NULL, `picId` TEXT NOT NULL, `lyricId` TEXT NOT NULL, `source` TEXT NOT NULL, `playCount` INTEGER NOT NULL, `totalMs` INTEGER NOT NULL, `lastPlayedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))",
                "INSERT INTO fav_track VALUES ('netease:9','9','Old','A','Al','p9','9','netease',1)",
            ).forEach(db::execSQL)
            // Setting user_version to 4 makes Room run MIGRATION_4_5 on open instead of creating
            // the schema.
            db.version = 4
        }
        // AppDatabase keeps one instance per process; drop any left by an earlier test.
        val instance = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        // Clearing the cached instance forces AppDatabase.get to open the file just written.
        instance.set(null, null)
        val db = AppDatabase.get(env.context)
        try {
            // The favourite inserted into the v4 table survives the migration.
            assertEquals(listOf("netease:9"), db.favDao().tracksOnce().map { it.key })
            // An insert into the playlist table succeeds after the migration.
            assertTrue(db.playlistDao().insert(PlaylistEntity(name = "x", createdAt = 1)) > 0)
        } finally {
            db.close()
            // Clears the instance again so a later AppDatabase.get opens a fresh database, not
            // this closed one.
            instance.set(null, null)
        }
    }

    @Test fun favouritesToggleOnAndOff() = runBlocking {
        // Each toggle returns the new state: true when added, false when removed.
        assertTrue(repo.toggleTrackFavorite(t1))
        assertTrue(repo.isTrackFavorite(t1.key))
        assertFalse(repo.toggleTrackFavorite(t1))
        assertFalse(repo.isTrackFavorite(t1.key))

        assertTrue(repo.toggleAlbumFavorite(t1))
        assertTrue(repo.isAlbumFavorite(t1))
        // The album list holds exactly the key albumKeyOf gives for t1.
        assertEquals(listOf(repo.albumKeyOf(t1)), repo.favoriteAlbums().first().map { it.albumKey })
        assertFalse(repo.toggleAlbumFavorite(t1))
        assertTrue(repo.favoriteAlbums().first().isEmpty())

        assertTrue(repo.toggleArtistFavorite(t1))
        // Following an artist through a track stores the track's artist name, "A".
        assertEquals(listOf("A"), repo.favoriteArtists().first().map { it.artist })
        assertFalse(repo.toggleArtistFavorite(t1))
        assertFalse(repo.isArtistFavorite("A"))
    }

    @Test fun playlistsHaveUniqueNamesNoDuplicateTracksAndCounts() = runBlocking {
        val id = repo.createPlaylist(" 跑步 ")
        // The name is trimmed, so " 跑步 " and "跑步" are the same playlist and the second call
        // returns the existing id.
        assertEquals(id, repo.createPlaylist("跑步"))
        assertTrue(repo.addToPlaylist(id, t1))
        // Adding the same track twice returns false and leaves the count at 2.
        assertFalse(repo.addToPlaylist(id, t1))
        assertTrue(repo.addToPlaylist(id, t2))
        val row = repo.playlists().first().single()
        assertEquals("跑步" to 2, row.playlist.name to row.trackCount)

        // A blank name is rejected and the playlist keeps its name, so only the second rename
        // takes effect.
        repo.renamePlaylist(id, "  ")
        repo.renamePlaylist(id, "夜跑")
        assertEquals("夜跑", repo.playlists().first().single().playlist.name)

        repo.removeFromPlaylist(id, t1.key)
        // Removing t1 takes it out of playlistIdsOf and playlistTracks, while t2 stays.
        assertEquals(emptySet<Long>(), repo.playlistIdsOf(t1.key))
        assertEquals(setOf(id), repo.playlistIdsOf(t2.key))
        assertEquals(listOf(t2.key), repo.playlistTracks(id).first().map { it.trackKey })
    }

    @Test fun playlistCountsFollowTrackChanges() = runBlocking {
        val id = repo.createPlaylist("x")
        val counts = Channel<Int>(Channel.UNLIMITED)
        // The collector runs on Dispatchers.Default because runBlocking's own thread is blocked in
        // receive. The unlimited channel lets send go through without waiting.
        val job = launch(Dispatchers.Default) { repo.playlists().collect { counts.send(it.single().trackCount) } }
        // The first emission is the current state (0 tracks); adding a track must cause a new
        // emission with 1. The timeouts make a missing emission fail the test instead of hanging
        // it.
        assertEquals(0, withTimeout(5_000) { counts.receive() })
        repo.addToPlaylist(id, t1)
        assertEquals(1, withTimeout(5_000) { counts.receive() })
        // Cancelling stops the endless collect, so runBlocking can return.
        job.cancel()
    }

    @Test fun deletingAPlaylistDeletesItsTracks() = runBlocking {
        val id = repo.createPlaylist("x")
        repo.addToPlaylist(id, t1)
        repo.deletePlaylist(id)
        assertTrue(repo.playlists().first().isEmpty())
        // Deleting the playlist also removes its track rows, so t1 belongs to no playlist and is
        // not in heardKeys.
        assertEquals(emptySet<Long>(), repo.playlistIdsOf(t1.key))
        assertFalse(t1.key in repo.heardKeys())
    }

    @Test fun playTimeAccumulatesInPlayStatAndPlayDaily() = runBlocking {
        repo.addPlayTime(t1, 30_000, true)
        repo.addPlayTime(t1, 15_000, false)
        repo.addPlayTime(t1, -500, true) // a play with negative time adds no time
        repo.addPlayTime(t2, 0, false) // nothing to record
        // Two plays and 45,000 ms: the negative call adds no time, as its comment says, and the 0
        // ms call for t2 records nothing, so t2 is not in topPlayed.
        assertEquals(2, repo.playCountOf(t1.key))
        assertEquals(listOf(t1.key), repo.topPlayed().first().map { it.key })
        assertEquals(45_000L, repo.totalPlayedMs().first())
        assertEquals(2, repo.totalPlayCount().first())
        val week = repo.rangeStats(StatsRange.WEEK)
        // All plays happened now, so the week range holds the same 45,000 ms and 2 plays as the
        // totals.
        assertEquals(45_000L to 2, week.totalMs to week.totalPlays)
        assertEquals(listOf(t1.key to 45_000L), week.top.map { it.trackKey to it.ms })

        repo.clearPlayStats()
        assertEquals(0 to 0L, repo.totalPlayCount().first() to repo.totalPlayedMs().first())
        // clearPlayStats empties both the per-track totals and the daily rows read by rangeStats.
        assertTrue(repo.rangeStats(StatsRange.WEEK).isEmpty)
    }
}

/*
 * Room DAO for playlists and for the playlist_track rows that link track keys to them. Room runs
 * each method's SQL, and methods returning a Flow emit again when their tables change.
 */
package com.garberen.player.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistDao {
    /**
     * Returns the row id that SQLite assigns to the new playlist.
     */
    @Insert
    suspend fun insert(item: PlaylistEntity): Long

    /**
     * The correlated subquery counts each playlist's tracks as cnt, giving 0 for an empty
     * playlist. Playlists come oldest first.
     */
    @Query("SELECT p.*, (SELECT COUNT(*) FROM playlist_track t WHERE t.playlistId = p.id) AS cnt FROM playlist p ORDER BY p.createdAt ASC")
    fun withCounts(): Flow<List<PlaylistWithCount>>

    /**
     * A conflicting row is skipped instead of failing the call.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTrack(item: PlaylistTrackEntity)

    /**
     * Touches only the playlist table; deleteTracksOf clears the same id's track rows.
     */
    @Query("DELETE FROM playlist WHERE id = :id")
    suspend fun deletePlaylist(id: Long)

    @Query("DELETE FROM playlist_track WHERE playlistId = :id")
    suspend fun deleteTracksOf(id: Long)

    @Query("SELECT * FROM playlist_track WHERE playlistId = :id ORDER BY addedAt DESC")
    fun tracksOf(id: Long): Flow<List<PlaylistTrackEntity>>

    @Query("DELETE FROM playlist_track WHERE playlistId = :id AND trackKey = :trackKey")
    suspend fun removeTrack(id: Long, trackKey: String)

    @Query("SELECT * FROM playlist WHERE name = :name LIMIT 1")
    suspend fun byName(name: String): PlaylistEntity?

    @Query("SELECT playlistId FROM playlist_track WHERE trackKey = :trackKey")
    suspend fun playlistIdsOf(
        trackKey: String,
    ): List<Long>

    /**
     * With DISTINCT, a key that appears in three playlists is returned once.
     */
    @Query("SELECT DISTINCT trackKey FROM playlist_track")
    suspend fun allTrackKeys(): List<String>

    /**
     * Fails if another playlist already holds the name, because of the unique name index.
     */
    @Query("UPDATE playlist SET name = :name WHERE id = :id")
    suspend fun rename(
        id: Long,
        name: String,
    )

    /**
     * EXISTS yields 1 or 0.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM playlist_track WHERE playlistId = :id AND trackKey = :trackKey)")
    suspend fun contains(
        id: Long,
        trackKey: String,
    ): Int
}

/*
 * Room access to three favorite tables: tracks in favorite, artists in fav_artist and albums in
 * fav_album. Each kind has a Flow query to observe, a one-shot suspend read, a COUNT check, an
 * insert and a delete by key. Lists come newest first by createdAt.
 */
package com.garberen.player.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavDao {
    /**
     * Room re-emits this Flow after writes to favorite, while tracksOnce reads a single snapshot.
     */
    @Query("SELECT * FROM favorite ORDER BY createdAt DESC")
    fun tracks(): Flow<List<FavTrack>>

    @Query("SELECT * FROM favorite ORDER BY createdAt DESC")
    suspend fun tracksOnce(): List<FavTrack>

    /**
     * Callers can treat any nonzero count as favorited; zero means absent.
     */
    @Query("SELECT COUNT(*) FROM favorite WHERE trackKey = :key")
    suspend fun hasTrack(key: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addTrack(item: FavTrack)

    @Query("DELETE FROM favorite WHERE trackKey = :key")
    suspend fun removeTrack(key: String)

    @Query("SELECT * FROM fav_artist ORDER BY createdAt DESC")
    fun artists(): Flow<List<FavArtist>>

    @Query("SELECT COUNT(*) FROM fav_artist WHERE artist = :artist")
    suspend fun hasArtist(artist: String): Int

    /**
     * REPLACE lets re-adding an artist overwrite its row, so a new createdAt moves it to the top.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addArtist(item: FavArtist)

    @Query("DELETE FROM fav_artist WHERE artist = :artist")
    suspend fun removeArtist(artist: String)

    @Query("SELECT * FROM fav_artist ORDER BY createdAt DESC")
    suspend fun artistsOnce(): List<FavArtist>

    @Query("SELECT * FROM fav_album ORDER BY createdAt DESC")
    fun albums(): Flow<List<FavAlbum>>

    @Query("SELECT * FROM fav_album ORDER BY createdAt DESC")
    suspend fun albumsOnce(): List<FavAlbum>

    @Query("SELECT COUNT(*) FROM fav_album WHERE albumKey = :albumKey")
    suspend fun hasAlbum(albumKey: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addAlbum(item: FavAlbum)

    @Query("DELETE FROM fav_album WHERE albumKey = :albumKey")
    suspend fun removeAlbum(albumKey: String)

    /**
     * Counts only favorite tracks, not artists or albums.
     */
    @Query("SELECT COUNT(*) FROM favorite")
    suspend fun totalCount(): Int
}

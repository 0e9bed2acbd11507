/*
 * Reads and writes the track table: bulk insert-or-replace and update, album and artist lookups, a
 * row count and a full wipe.
 */
package com.garberen.player.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface TrackDao {
    /**
     * On a key conflict the existing row is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(items: List<TrackEntity>)
    @Update suspend fun update(items: List<TrackEntity>)
    @Query("SELECT * FROM track WHERE album = :album ORDER BY name")
    suspend fun byAlbum(album: String): List<TrackEntity>
    /**
     * Substring match, so "Ann" also hits "Joanna"; rows are unordered and capped at 300.
     */
    @Query("SELECT * FROM track WHERE artists LIKE '%' || :artist || '%' LIMIT 300")
    suspend fun byArtist(artist: String): List<TrackEntity>
    @Query("SELECT COUNT(*) FROM track") suspend fun count(): Int
    @Query("DELETE FROM track") suspend fun clear()
}

/*
 * Queries returning Flow emit again whenever play_stats changes, while suspend ones read or write
 * once. No query here increments counts; upsert stores whatever totals it is given.
 */
package com.garberen.player.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PlayStatDao {
    /**
     * Most-played first; rows with equal play counts are ordered by longer total listening time.
     */
    @Query("SELECT * FROM play_stats ORDER BY playCount DESC, totalMs DESC LIMIT :limit")
    fun top(limit: Int): Flow<List<PlayStat>>

    @Query("SELECT * FROM play_stats ORDER BY lastPlayedAt DESC LIMIT :limit")
    fun recent(limit: Int): Flow<List<PlayStat>>

    // 总播放时长：求和
    @Query("SELECT SUM(totalMs) FROM play_stats") fun totalMs(): Flow<Long?>
    /**
     * SUM over an empty table yields null; the repository reports it as 0.
     */
    @Query("SELECT SUM(playCount) FROM play_stats") fun totalPlays(): Flow<Int?>
    /**
     * Returns null when no row has this key.
     */
    @Query("SELECT * FROM play_stats WHERE key = :key") suspend fun find(key: String): PlayStat?
    @Query("SELECT * FROM play_stats") suspend fun allOnce(): List<PlayStat>
    @Query("SELECT key FROM play_stats") suspend fun allKeys(): List<String>
    /**
     * REPLACE swaps out any existing row that has the same key for the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(item: PlayStat)
    @Query("DELETE FROM play_stats") suspend fun clear()
    @Query("SELECT COUNT(*) FROM play_stats") suspend fun count(): Int
}

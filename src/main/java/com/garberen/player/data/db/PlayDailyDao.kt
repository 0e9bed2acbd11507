/*
 * Declares the Room queries for per-day, per-track play statistics: writing one row per (day,
 * trackKey), reading it back, summing per day, and ranking tracks by summed milliseconds.
 */
package com.garberen.player.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PlayDailyDao {
    /**
     * REPLACE overwrites the whole row, so values are not added together; accumulating needs find
     * first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: PlayDailyEntity)

    @Query("SELECT * FROM play_daily WHERE day = :day AND trackKey = :trackKey LIMIT 1")
    suspend fun find(day: String, trackKey: String): PlayDailyEntity?

    /** 每日总量（最旧在前） */
    @Query("SELECT day, SUM(ms) AS ms, SUM(plays) AS plays FROM play_daily GROUP BY day ORDER BY day")
    suspend fun dailyTotals(): List<DayTotal>

    /** 给定起始日（含）起的累计排行 */
    @Query("""
        SELECT trackKey, name, artists, picId, SUM(ms) AS ms, SUM(plays) AS plays
        FROM play_daily WHERE day >= :fromDay
        GROUP BY trackKey ORDER BY ms DESC LIMIT :limit
        """)
    /**
     * day is compared as text, so >= matches date order only for fixed-width, year-first strings.
     */
    suspend fun topSince(fromDay: String, limit: Int): List<PeriodTrack>

    @Query("DELETE FROM play_daily")
    suspend fun clear()
}

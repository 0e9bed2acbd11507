/*
 * Room access to the api_cache table: read one row by key, upsert a row by key through REPLACE,
 * delete every row, or count the rows.
 */
package com.garberen.player.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ApiCacheDao {
    @Query("SELECT * FROM api_cache WHERE `key` = :key")
    suspend fun get(key: String): ApiCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(item: ApiCacheEntity)

    @Query("DELETE FROM api_cache")
    suspend fun clear()

    @Query("SELECT COUNT(*) FROM api_cache")
    suspend fun count(): Int
}

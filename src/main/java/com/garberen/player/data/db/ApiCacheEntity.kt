package com.garberen.player.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 接口结果缓存：key -> JSON */
@Entity(tableName = "api_cache")
data class ApiCacheEntity(
    @PrimaryKey val key: String,
    val json: String,
    val updatedAt: Long,
)

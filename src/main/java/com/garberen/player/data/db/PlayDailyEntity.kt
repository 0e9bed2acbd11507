package com.garberen.player.data.db

import androidx.room.Entity
import androidx.room.Index

/** 每日/曲目 播放统计 */
@Entity(tableName = "play_daily", primaryKeys = ["day", "trackKey"], indices = [Index("trackKey")])
data class PlayDailyEntity(
    val day: String,
    val trackKey: String,
    val name: String,
    val artists: String,
    val picId: String,
    val ms: Long,           // 累计时长（毫秒）
    val plays: Int          // 播放次数
)

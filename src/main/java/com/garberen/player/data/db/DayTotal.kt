package com.garberen.player.data.db

/** 每日累计：播放时长（毫秒）与播放次数。 */
data class DayTotal(val day: String, val ms: Long, val plays: Int)

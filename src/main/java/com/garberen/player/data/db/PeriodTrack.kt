package com.garberen.player.data.db

/** 时间段内的一首歌（按时长排行） */
data class PeriodTrack(
    val trackKey: String,
    val name: String,
    val artists: String,
    val picId: String,
    val ms: Long,
    val plays: Int
)

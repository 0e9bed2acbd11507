package com.garberen.player.data.party

/** 一次一起听歌的记录。 */
data class PartyRecord(
    val startAt: Long,
    val endAt: Long,
    val activeMs: Long,
    val partner: String,
    val roomCode: String,
    val songs: List<PartySong>
)

package com.garberen.player.data.party

/** 单场派对的简报。 */
data class PartySessionBrief(
    val startAt: Long,
    val endAt: Long,
    val activeMs: Long,
    val songCount: Int,
    val playCount: Int,
    val topTitle: String?,
    val partner: String,
)

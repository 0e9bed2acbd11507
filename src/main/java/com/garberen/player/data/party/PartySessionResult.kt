package com.garberen.player.data.party

/** 派对结束后的只读结果。 */
data class PartySessionResult(
    val startAt: Long,
    val playStartAt: Long,
    val endAt: Long,
    val roomCode: String,
    val partner: String,
    val stats: List<PartyStatItem>,
    val role: PartyRole,
)

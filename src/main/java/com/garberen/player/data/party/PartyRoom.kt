package com.garberen.player.data.party

/** HOST 开出的房间快照：房间码 + 房主名 + 房主 IP。 */
data class PartyRoom(
    val room: String,
    val hostName: String,
    val ip: String
)

package com.garberen.player.data.party

/** 当前派对角色：[HOST] 房主，[GUEST] 加入者，[NONE] 空闲。 */
enum class PartyRole { NONE, HOST, GUEST }

package com.garberen.player.ui

import com.garberen.player.data.party.PartyRecord

/** 读取狂欢会历史记录。 */
internal suspend fun MainViewModel.loadPartyHistory(): List<PartyRecord> = partyHistory.load()

/*
 * Saves a finished party record by appending it to partyHistory.
 */
package com.garberen.player.ui

import com.garberen.player.data.party.PartyRecord

/** 保存一场狂欢会记录。 */
internal suspend fun MainViewModel.appendPartyRecord(record: PartyRecord) {
  partyHistory.append(record)
}

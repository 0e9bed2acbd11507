/*
 * Reloads the stored party history for a summary refresh through the view model's history loader.
 */
package com.garberen.player.ui

import com.garberen.player.data.party.PartyRecord

/**
 * 刷新摘要时重读一次本地历史。
 */
internal class RefreshPartySummaryHistory(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke(): List<PartyRecord> =
        viewModel.partyHistory.load()
}

/*
 * Loads the local party history as the first step before replaying the latest record's report.
 */
package com.garberen.player.ui

import com.garberen.player.data.party.PartyRecord

/**
 * 复盘最后一条战局前，从 [MainViewModel.partyHistory] 读回本地历史。
 */
internal class ReplayLastReportHistory(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke(): List<PartyRecord> =
        viewModel.partyHistory.load()
}

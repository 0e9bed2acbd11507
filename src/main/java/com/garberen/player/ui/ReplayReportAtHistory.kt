/*
 * Loads the same local party history before building a report for a chosen index.
 */
package com.garberen.player.ui

import com.garberen.player.data.party.PartyRecord

/**
 * 和 [ReplayLastReportHistory] 同一件事、不同入口：复盘指定的某一条前，
 * 先读回同一份本地历史。
 */
internal class ReplayReportAtHistory(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke(): List<PartyRecord> =
        viewModel.partyHistory.load()
}

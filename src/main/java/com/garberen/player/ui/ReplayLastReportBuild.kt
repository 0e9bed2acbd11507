/*
 * Builds a report for the latest record, comparing it only against the records that came before
 * it.
 */
package com.garberen.player.ui

import com.garberen.player.data.party.PartyRecord
import com.garberen.player.data.party.PartyReport
import com.garberen.player.data.party.PartyReportBuilder

/**
 * 单次复盘动作:把"最后一条"和"它之前的历史"交给 [PartyReportBuilder]。
 *
 * 注意这里传进去的是 `dropLast(1)` 之后的序列 —— "最后一条"自己是当前战局，
 * 它不该和自己比。
 */
internal class ReplayLastReportBuild(
    private val last: PartyRecord,
    private val history: List<PartyRecord>,
) {
    /**
     * If history is empty, dropLast(1) returns an empty list instead of throwing.
     */
    suspend operator fun invoke(): PartyReport =
        PartyReportBuilder.build(last, history.dropLast(1))
}

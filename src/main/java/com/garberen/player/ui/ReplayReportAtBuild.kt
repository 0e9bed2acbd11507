/*
 * Builds a report for the record at idx and compares it only with the records before it.
 */
package com.garberen.player.ui

import com.garberen.player.data.party.PartyRecord
import com.garberen.player.data.party.PartyReport
import com.garberen.player.data.party.PartyReportBuilder

/**
 * 在传进来的历史 [history] 里挑下标 [idx] 那一条做复盘，
 * 只和它之前的记录比较。
 */
internal class ReplayReportAtBuild(
    private val history: List<PartyRecord>,
    private val idx: Int,
) {
    /**
     * idx must be a valid index or history[idx] throws; when idx is 0, the comparison list is
     * empty.
     */
    suspend operator fun invoke(): PartyReport =
        PartyReportBuilder.build(history[idx], history.subList(0, idx))
}

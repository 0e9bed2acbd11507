/*
 * Turns one party record plus past records into a report, handing both to PartyReportBuilder
 * unchanged.
 */
package com.garberen.player.ui

import com.garberen.player.data.party.PartyRecord
import com.garberen.player.data.party.PartyReport
import com.garberen.player.data.party.PartyReportBuilder

internal suspend fun MainViewModel.buildPartyReport(record: PartyRecord, history: List<PartyRecord>): PartyReport = PartyReportBuilder.build(record, history)

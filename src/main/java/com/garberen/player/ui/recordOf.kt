package com.garberen.player.ui

import com.garberen.player.data.party.PartyRecord
import com.garberen.player.data.party.PartyReportBuilder
import com.garberen.player.data.party.PartySessionResult

/** 由会话结果构建一场记录。 */
internal suspend fun MainViewModel.recordOf(result: PartySessionResult): PartyRecord? = PartyReportBuilder.recordOf(result)

/*
 * Renders the shared-listening history page. It collects the party summary and three backdrop
 * settings from the view model. The header shows the total duration and a line about how long you
 * have listened together, or a hint when no session exists yet. It then draws one card per entry
 * of summary.recent, and each card has a button that replays that session's report. A card's row
 * index is turned into a position in the full history by counting back from summary.sessions.
 */
@file:JvmName("PartyHistoryScreenUi")

package com.garberen.player.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garberen.player.data.party.PartyPoetry
import com.garberen.player.ui.MainViewModel
import com.garberen.player.ui.components.SubPage

/**
 * 一起听的历史：summary.recent 是最近的几场、新的在前；「报告」回看那一场。
 * 第 row 行在完整（按时间升序）的历史里是第 sessions - 1 - row 条。
 */
@Composable
fun PartyHistoryScreen(vm: MainViewModel, onBack: () -> Unit) {
    // summary feeds both the header and the card list. collectAsStateWithLifecycle only collects
    // while the lifecycle is at least STARTED, and it recomposes the page whenever the summary
    // flow emits.
    val summary by vm.partySummary.collectAsStateWithLifecycle()
    val pattern by vm.pattern.collectAsStateWithLifecycle()
    val appBackdrop by vm.appBackdrop.collectAsStateWithLifecycle()
    val overlayPattern by vm.overlayPattern.collectAsStateWithLifecycle()

    // pattern, appBackdrop and overlayPattern are not read on this page; they are only handed on
    // to SubPage.
    SubPage("你们的记录", onBack, pattern, appBackdrop, overlayPattern) {
        // Only the header depends on sessions being zero. The card loop below sits outside this
        // branch and draws whatever recent holds.
        if (summary.sessions == 0) {
            Text("第一次一起听完，这里就会开始记账。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        } else {
            Text(PartyPoetry.duration(summary.totalMs), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineSmall)
            Text(PartyPoetry.togetherLine(summary.sessions, summary.firstAt), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // row is the position in recent, where 0 is the newest session. brief is that session's
        // summary record.
        summary.recent.forEachIndexed { row, brief ->
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                Row(Modifier.fillMaxWidth().padding(start = 14.dp, top = 10.dp, bottom = 10.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "${PartyPoetry.dateWord(brief.startAt)} ${PartyPoetry.stamp(brief.startAt)} - ${PartyPoetry.stamp(brief.endAt)}",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // listOfNotNull drops a blank partner, because ifBlank turns it into null,
                        // and a null topTitle. For example, an empty partner, 12 songs, 15 plays
                        // and no top title give "<duration> · 12 首 · 15 遍". At most two lines are
                        // shown, and any overflow ends in an ellipsis.
                        Text(
                            listOfNotNull(brief.partner.ifBlank { null }, PartyPoetry.duration(brief.activeMs), "${brief.songCount} 首 · ${brief.playCount} 遍", brief.topTitle?.let { "《$it》" })
                                .joinToString(" · "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Row 0 goes through replayLastReport. Any other row is converted to the
                    // oldest-first index: with sessions = 10, row 2 gives 10 - 1 - 2 = 7. This
                    // only lines up if recent is the tail of the full history in reverse order.
                    TextButton(
                        onClick = { if (row == 0) vm.replayLastReport() else vm.replayReportAt(summary.sessions - 1 - row) },
                        content = PartyHistoryScreenKt.reportButtonContent,
                    )
                }
            }
        }
    }
}

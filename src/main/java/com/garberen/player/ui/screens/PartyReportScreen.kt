/*
 * Shows one party report inside a dialog. A height-capped card holds a scrolling column: the
 * session header, then optional summary lines, one row per song, and optional closing lines. A
 * close icon is laid over the top-right corner of that column. The bottom button, the close icon
 * and the dialog's own dismiss request all call the same onDismiss, so the caller decides when the
 * dialog goes away.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garberen.player.data.party.PartyReport

/** 一起听结束后的那份报告（也用于回看历史里的某一场）。 */
@Composable
fun PartyReportDialog(report: PartyReport, onDismiss: () -> Unit) {
    // onDismissRequest fires on a back press or a tap outside the dialog. The dialog stays on
    // screen until the caller stops composing it.
    Dialog(onDismissRequest = onDismiss) {
        // heightIn caps the card at 620dp. Content taller than that does not grow the card; it
        // scrolls inside the Column.
        Card(Modifier.fillMaxWidth().heightIn(max = 620.dp), shape = RoundedCornerShape(20.dp)) {
            // The Box lets the close button overlap the column instead of taking its own row.
            // Because the button is declared after the Column, it is drawn on top.
            Box {
                // verticalScroll comes before padding, so the 20dp padding is part of the scrolled
                // content and scrolls away with it.
                Column(
                    Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // report.index is shown exactly as it is stored, so it counts sessions the way
                    // the report builder numbers them.
                    Text("第 ${report.index} 次 · ${report.dateText}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                    Text(report.scene, style = MaterialTheme.typography.titleMedium)
                    Text(report.durationText, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineSmall)
                    Text(report.durationPhrase, style = MaterialTheme.typography.bodyMedium)
                    Text("${report.partner} · ${report.songCount} 首 · ${report.playCount} 遍", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                    // listOfNotNull removes missing lines and filter removes blank ones. A report
                    // with no mood or genre line therefore leaves no empty gap in the spacing.
                    listOfNotNull(report.moodLine, report.genreLine, report.artistLine, report.repeatLine)
                        .filter { it.isNotBlank() }
                        .forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    // Within each song row, the title takes weight 1f and is cut to one line with
                    // an ellipsis. This keeps the play count at the end at its full width.
                    report.songs.forEach { song ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "《${song.title}》 ${song.artist}",
                                Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Text("${song.count} 遍", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    // The closing group is filtered the same way as the middle group: null or
                    // blank lines are skipped.
                    listOfNotNull(report.usualLine, report.latestLine, report.totalLine, report.closing)
                        .filter { it.isNotBlank() }
                        .forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    // This button does nothing but dismiss, exactly like the close icon at the
                    // top.
                    Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsPartyReportScreenKt.saveReportLambda)
                }
                IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd), content = ComposableSingletonsPartyReportScreenKt.closeIconLambda)
            }
        }
    }
}

/*
 * Emits one lazy-list row per lyric line, highlighting the row whose index equals active. A single
 * tap calls onClose and a double tap runs a LyricsLineSeekAction, which clears followPaused before
 * seeking to the line's timeMs. Rows are keyed by each line's timeMs through LyricsListKey, so
 * timeMs values must be unique within items, since a lazy list rejects duplicate keys. Font sizes
 * for the active and idle lines come from the caller, so only colour, weight and size distinguish
 * the active row.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.garberen.player.data.model.LyricLine

internal fun LazyListScope.lyricsListItem(
    items: List<LyricLine>,
    active: Int,
    onSeek: (Long) -> Unit,
    onClose: () -> Unit,
    followPaused: MutableState<Boolean>,
    activeSize: TextUnit,
    idleSize: TextUnit
) {
    // Keying by timeMs lets a row keep its remembered state when lines are added or removed around
    // it.
    items(
        count = items.size,
        key = LyricsListKey(key = { _, line -> line.timeMs }, items = items),
        contentType = LyricsListContentType(items)
    ) { idx ->
            val line = items[idx]
            // active is matched against the list index, so a value outside 0 until items.size,
            // such as -1, highlights no row.
            val isActive = idx == active
            // Remembered per onSeek and line, so the double-tap handler keeps its identity across
            // recompositions of the same line.
            val onClick = remember(onSeek, line) {
                LyricsLineSeekAction(onSeek = onSeek, line = line, followPaused = followPaused)
            }
            // combinedClickable sits before padding, so the 24 dp side and 8 dp vertical padding
            // are part of the touch area.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    // 单击关闭，双击跳转到该行
                    .combinedClickable(onDoubleClick = onClick, onClick = onClose)
                    .padding(horizontal = 24.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally  // 逐行居中
            ) {
                // The active line uses primary colour, activeSize and SemiBold; every other line
                // uses onSurfaceVariant, idleSize and Normal weight.
                Text(
                    line.text,
                    // 自动换行 + 居中收束
                    modifier = Modifier.widthIn(max = 520.dp),
                    color = if (isActive) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = if (isActive) activeSize else idleSize,
                    fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Blank or whitespace-only translations add no second line, so such rows show only
                // the original text.
                if (!line.translation.isNullOrBlank()) {
                    // The translation keeps the label style size on every row and is dimmed to 80%
                    // alpha of primary only on the active line.
                    Text(
                        line.translation ?: "",
                        modifier = Modifier.widthIn(max = 520.dp),
                        color = if (isActive) MaterialTheme.colorScheme.primary.copy(alpha = 0.8f)
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
    }

/*
 * Shows timed lyric lines in a fixed-height scrolling column with a horizontal rule at its
 * vertical middle, and scrolls to the line at the current playback position. Drag interactions
 * from the list's interaction source set flags that stop this auto-follow; during a drag, the row
 * nearest the middle is styled as picked. When scrolling comes to rest after a drag, the middle
 * row's time goes to onSeekTo, and lastUserSeekUptime blocks auto-follow for another 1.6 seconds.
 * lineIndexAt and centerVisibleIndex are the pure helpers these effects read.
 */
package com.garberen.player.ui.components

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garberen.player.data.model.LyricLine

/**
 * Lyric strip: drag to browse lines along a fixed center line; on release it seeks to the
 * centered line and briefly pauses auto-follow so it does not snap back.
 */
@Composable
fun LyricStrip(
    lines: List<LyricLine>,
    positionMs: Long,
    loading: Boolean,
    onSeekTo: (Long) -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 158.dp,
) {
    val listState = rememberLazyListState()
    var isUserDragging by remember { mutableStateOf(false) }
    var isScrollingAfterDrag by remember { mutableStateOf(false) }
    // Uptime in milliseconds before which auto-follow is skipped; 0 means no hold. It is written
    // only through seekToLine's markSeek callback.
    var lastUserSeekUptime by remember { mutableLongStateOf(0L) }
    // -1 means no row is picked; rows read it only while isUserDragging is true.
    var pickedLineIndex by remember { mutableStateOf(-1) }

    // Recomputed on each positionMs change, but the follow effect below restarts only when the
    // resulting index actually changes.
    val activeLineIndex = remember(lines, positionMs) { lineIndexAt(lines, positionMs) }

    // Follow playback only when not being dragged by the user
    LaunchedEffect(activeLineIndex, isUserDragging, isScrollingAfterDrag) {
        if (activeLineIndex < 0 || lines.isEmpty()) return@LaunchedEffect
        if (isUserDragging || isScrollingAfterDrag) return@LaunchedEffect
        // The hold is checked only when this effect starts, so after it expires no scroll happens
        // until the active index or a drag flag changes again.
        if (SystemClock.uptimeMillis() < lastUserSeekUptime) return@LaunchedEffect
        // This puts the item at the start of the content area, and verticalPad makes that the
        // middle of the viewport.
        listState.animateScrollToItem(activeLineIndex)
    }

    // Real user gestures flip an explicit flag from InteractionSource (animateScrollToItem does
    // not). On release we enter a short "holding after drag" window until scrolling settles.
    LaunchedEffect(listState) {
        listState.interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is DragInteraction.Start -> {
                    isUserDragging = true
                    // Sets the first picked row at once, before the tracking effect below starts
                    // collecting.
                    pickedLineIndex = centerVisibleIndex(listState)
                }
                is DragInteraction.Stop, is DragInteraction.Cancel -> {
                    isUserDragging = false
                    // A fling may still be running at this point, so the seek waits for the
                    // isScrollInProgress collector.
                    isScrollingAfterDrag = true
                }
            }
        }
    }

    // While dragging, track which line sits at the center line under the fixed needle.
    LaunchedEffect(listState, isUserDragging) {
        if (!isUserDragging) return@LaunchedEffect
        // This collection is cancelled when isUserDragging turns false; pickedLineIndex keeps its
        // last value until the settle handler resets it.
        snapshotFlow { centerVisibleIndex(listState) }.collect { pickedLineIndex = it }
    }

    // The settle effect is keyed only on listState, so without these it would keep the first lines
    // and onSeekTo it captured.
    val currentLines by rememberUpdatedState(lines)
    val currentOnSeekTo by rememberUpdatedState(onSeekTo)

    // Single seek decision point: only when the drag has fully settled. This avoids both the
    // "seek immediately on finger-up" race and seeking an intermediate line during a long fling.
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }.collect { isScrolling ->
            if (!isScrolling && isScrollingAfterDrag) {
                isScrollingAfterDrag = false
                val idx = centerVisibleIndex(listState)
                // Filters out the -1 that centerVisibleIndex returns when no rows are visible.
                if (idx in currentLines.indices) {
                    seekToLine(currentLines, currentOnSeekTo, { lastUserSeekUptime = it }, idx)
                }
                pickedLineIndex = -1
            }
        }
    }

    // Padding equal to half the leftover height centers the first and last rows. With 158.dp and a
    // 34.dp row, the pad is 62.dp and the row spans 62 to 96, so its middle is 79.
    val verticalPad = (height - ROW_HEIGHT) / 2f

    Box(
        modifier = modifier.height(height),
        contentAlignment = Alignment.TopStart,
    ) {
        // The loading text shows only while no lines exist yet. Lines that arrive during loading
        // go straight to the list.
        when {
            loading && lines.isEmpty() -> {
                Text(
                    text = "歌词加载中…",
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            lines.isEmpty() -> {
                Text(
                    text = "暂无歌词",
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            else -> {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(vertical = verticalPad),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The current-line highlight is turned off during a drag, so only the picked
                    // row stands out.
                    itemsIndexed(lines) { index, line ->
                        val isCurrent = index == activeLineIndex && !isUserDragging
                        val isPicked = isUserDragging && index == pickedLineIndex
                        Box(
                            modifier = Modifier.fillMaxWidth().height(ROW_HEIGHT),
                            contentAlignment = Alignment.Center,
                        ) {
                            val size = when {
                                isPicked -> 16.sp
                                isCurrent -> 15.5.sp
                                else -> 13.5.sp
                            }
                            val color = when {
                                isPicked -> MaterialTheme.colorScheme.primary
                                isCurrent -> MaterialTheme.colorScheme.primary
                                else -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f)
                            }
                            val weight = if (isCurrent || isPicked) FontWeight.SemiBold else FontWeight.Normal
                            Text(
                                text = line.text,
                                color = color,
                                fontSize = size,
                                fontWeight = weight,
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
                // Drawn after the list so it sits on top at the exact middle. It gets stronger
                // while dragging to mark the pick point.
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(
                            MaterialTheme.colorScheme.primary.copy(
                                alpha = if (isUserDragging) 0.65f else 0.22f
                            )
                        ),
                )
            }
        }
    }
}

/**
 * Used for both row height and the padding math, so all rows must keep this exact height for
 * centering to hold.
 */
private val ROW_HEIGHT = 34.dp

private fun seekToLine(
    lines: List<LyricLine>,
    onSeekTo: (Long) -> Unit,
    markSeek: (Long) -> Unit,
    index: Int,
) {
    if (index !in lines.indices) return
    // Starts a 1.6 second hold after the seek, so the follow effect does not pull the list away
    // while playback catches up.
    markSeek(SystemClock.uptimeMillis() + 1_600L)
    onSeekTo(lines[index].timeMs)
}

/** Lyric row whose vertical center is closest to the fixed center line. */
fun centerVisibleIndex(state: LazyListState): Int {
    val info = state.layoutInfo
    if (info.visibleItemsInfo.isEmpty()) return -1
    // Item offsets and this midpoint are in the same coordinate space, so comparing row middles to
    // it finds the row under the rule.
    val center = (info.viewportStartOffset + info.viewportEndOffset) / 2
    // On a tie, minByOrNull keeps the first visible row found, which is the upper one.
    return info.visibleItemsInfo.minByOrNull { v ->
        kotlin.math.abs(v.offset + v.size / 2 - center)
    }?.index ?: -1
}

/**
 * Returns the last index whose timeMs is at most positionMs. The early break relies on lines being
 * in ascending timeMs order. With times 0, 5000 and 9000, position 6000 gives 1. A position before
 * the first line, or an empty list, gives -1.
 */
internal fun lineIndexAt(lines: List<LyricLine>, positionMs: Long): Int {
    var i = -1
    for (idx in lines.indices) {
        if (lines[idx].timeMs <= positionMs) i = idx else break
    }
    return i
}

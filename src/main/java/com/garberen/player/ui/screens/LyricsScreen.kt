/*
 * A full-page lyrics view driven by its parameters plus two pieces of local state: the list's
 * scroll state and a flag that pauses following. The active line is recomputed from positionMs on
 * every recomposition, and an effect scrolls to it unless following is paused. A drag on the list
 * sets the pause, and the bottom button clears it. How rows are drawn and how taps on them behave
 * is left to lyricsListItem.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garberen.player.data.model.LyricLine
import com.garberen.player.ui.components.lineIndexAt
import com.garberen.player.data.model.Track

/**
 * 整页歌词：当前句高亮并跟着播放滚动；手指一拖就停止跟随，「回到当前句」恢复。
 * 单击任一行回到播放页，双击一行跳到那句。
 */
@Composable
internal fun LyricsScreen(
    track: Track?,
    lines: List<LyricLine>,
    positionMs: Long,
    onSeek: (Long) -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onClose: () -> Unit,
) {
    val listState = rememberLazyListState()
    // Not keyed, so following stays paused through line changes and even track changes. It is
    // cleared only by the button, or when the screen leaves composition.
    val followPaused = remember { mutableStateOf(false) }
    // A negative index means no line is current, and the scroll effect below then does nothing.
    val active = lineIndexAt(lines, positionMs)

    // Only the start of a drag sets the pause. animateScrollToItem does not emit drag
    // interactions, so the screen's own scrolling never pauses following.
    LaunchedEffect(listState) {
        listState.interactionSource.interactions.collect { if (it is DragInteraction.Start) followPaused.value = true }
    }
    // Keyed on both values, so it scrolls on every new line and again as soon as following
    // resumes. A new key cancels a scroll that is still animating and starts toward the newer
    // line.
    LaunchedEffect(active, followPaused.value) {
        if (!followPaused.value && active >= 0) listState.animateScrollToItem(active)
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose, content = ComposableSingletonsLyricsScreen.collapseIcon)
                Column(Modifier.weight(1f)) {
                    Text(track?.name ?: "", maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                    Text(track?.artistText ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // With no lines the list is not composed at all. The resume button below can still
                // show if following was paused before the lines went away.
                if (lines.isEmpty()) {
                    Text("暂无歌词", Modifier.align(Alignment.Center), color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    // The top padding puts the line scrolled to the top at about a third of the page.
                    LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(top = 160.dp, bottom = 320.dp)) {
                        // lyricsListItem gets the followPaused state object itself, not its value,
                        // along with the two font sizes.
                        lyricsListItem(lines, active, onSeek, onClose, followPaused, 20.sp, 16.sp)
                    }
                }
                // Clearing the flag changes a key of the scroll effect, so the list moves back to
                // the active line right away.
                if (followPaused.value) {
                    TextButton(
                        onClick = { followPaused.value = false },
                        modifier = Modifier.align(Alignment.BottomCenter),
                        content = ComposableSingletonsLyricsScreen.backToCurrentLineLabel,
                    )
                }
            }
            // These only call the callbacks. The page stays open, and the next track's lines and
            // position arrive through the parameters.
            Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                IconButton(onClick = onPrevious, content = ComposableSingletonsLyricsScreen.previousIcon)
                IconButton(onClick = onNext, content = ComposableSingletonsLyricsScreen.nextIcon)
            }
        }
    }
}

/*
 * Renders one queue entry in a lazy list. It looks up the track by index and flags it as playing
 * by key match. It then passes a cached cover and two remembered callbacks to QueueRow.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.garberen.player.data.model.Track
import com.garberen.player.ui.MainViewModel

internal class QueueRowItem(
    private val items: List<Track>,
    private val vm: MainViewModel,
    private val current: State<Track?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val track = items[i]
        val playing = track.key == current.value?.key
        val picId = track.picId
        // Cached per picId, so the cover lookup runs again only when the row shows a different
        // picture.
        val cover = remember(picId) { vm.albumCover(picId) }
        val onPlay = remember(vm, i) { PlayQueueIndexAction(vm, i) }
        val onPlayNext = remember(vm, track) { QueuePlayNextAction(vm, track) }
        QueueRow(
            index = i,
            item = track,
            playing = playing,
            cover = cover,
            onPlay = onPlay,
            onPlayNext = onPlayNext,
        )
    }
}

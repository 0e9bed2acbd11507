/*
 * Renders one row of a group's track list in a lazy list. The row is marked playing when its key
 * matches the current track's key. Play, the trailing controls and an optional album cover are
 * passed into TrackRow.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.garberen.player.data.model.GroupDetail
import com.garberen.player.data.model.Track
import com.garberen.player.ui.MainViewModel
import com.garberen.player.ui.components.TrackRow

internal class GroupDetailItem(
    private val items: List<Track>,
    private val vm: MainViewModel,
    private val data: GroupDetail,
    private val current: State<Track?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val track = items[i]
        val playing = current.value?.key == track.key
        // Keyed on vm and the index, so the play action is rebuilt only when the row's position or
        // view model changes.
        val onPlay = remember(vm, i) { PlayGroupFromAction(vm, i) }
        // The trailing play button and the more menu (with its artist action) are TrackRowContent.
        TrackRow(track, i, playing, onPlay, trailing = { TrackRowContent(vm, i, track, data)() }) {
            val cover = vm.albumCover(track.picId)
            if (cover != null) {
                GroupDetailRowCover(cover)
            }
        }
    }
}

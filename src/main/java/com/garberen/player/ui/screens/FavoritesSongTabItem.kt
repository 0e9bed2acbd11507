/*
 * Adds one TrackRow per favorite track to a lazy list and wires play, unfavorite and the row menu
 * to the view model. The row index from items is passed into display for playback, so display must
 * line up with items for the tapped row to be the one queued. Per-row state (menu open flag) is
 * remembered inside the item, and the surrounding playlist context (pid, selectedInfo, addTarget)
 * is handed through to the menu.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.garberen.player.data.db.PlaylistWithCount
import com.garberen.player.data.model.Track
import com.garberen.player.ui.MainViewModel
import com.garberen.player.ui.components.TrackRow

internal fun LazyListScope.favoritesSongTabItems(
    items: List<Track>,
    current: Track?,
    vm: MainViewModel,
    display: List<Track>,
    pid: Long?,
    selectedInfo: PlaylistWithCount?,
    addTarget: MutableState<Track?>
) {
    items(
        count = items.size,
        contentType = FavoritesSongTabContentType(items)
    ) { index ->
        val track = items[index]
        // The menu-open flag is keyed on track.key, so it starts closed again when a different
        // track lands in this slot.
        val rowMenu = remember(track.key) { mutableStateOf(false) }
        // Keys are compared rather than objects; a null current highlights no row.
        val isCurrent = current?.key == track.key
        // Remembering keeps the same play lambda across recompositions until vm, display or index
        // change.
        val onPlay = remember(vm, display, index) { { vm.playQueue(display, index) } }
        // The trailing action removes the track from favorites; it is offered in the favorites
        // list only (pid == null), where removing is what the icon says.
        val onUnfavorite = remember(vm, track) { { vm.removeFromFavorites(track) } }
        // The trailing unfavorite icon exists only when pid is null; with a playlist id the row
        // has no trailing slot.
        TrackRow(
            track = track, index = index, isPlaying = isCurrent,
            onClick = onPlay,
            trailing = if (pid == null) { { IconButton(onClick = onUnfavorite, content = FavoritesScreenSingletons.unfavoriteIcon) } } else null,
            menu = { songTabRowMenu(rowMenu, track, vm, pid, selectedInfo, addTarget) }
        )
    }
}

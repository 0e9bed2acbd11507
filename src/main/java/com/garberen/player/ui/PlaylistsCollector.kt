/*
 * Publishes each playlist list, then clears the selected playlist id when no playlist in the new
 * list has it; an empty list clears any selection.
 */
package com.garberen.player.ui

import com.garberen.player.data.db.PlaylistWithCount
import kotlinx.coroutines.flow.FlowCollector

class PlaylistsCollector(private val viewModel: MainViewModel) : FlowCollector<List<PlaylistWithCount>> {
    override suspend fun emit(value: List<PlaylistWithCount>) {
        viewModel._playlists.value = value
        // Drop the selection once the selected playlist is gone
        viewModel._selectedPlaylist.value?.let { sel -> if (value.none { it.playlist.id == sel }) viewModel._selectedPlaylist.value = null }
    }
}

/*
 * Stores every emitted playlist-track list in the view model's playlist track state, replacing the
 * previous list entirely.
 */
package com.garberen.player.ui

import com.garberen.player.data.db.PlaylistTrackEntity
import kotlinx.coroutines.flow.FlowCollector

class PlaylistTracksCollector(private val viewModel: MainViewModel) : FlowCollector<List<PlaylistTrackEntity>> {
    override suspend fun emit(value: List<PlaylistTrackEntity>) {
        viewModel._playlistTracks.value = value
    }
}

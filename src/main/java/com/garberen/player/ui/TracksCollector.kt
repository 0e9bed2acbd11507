/*
 * Copies each emitted favourite-track list into the view model's track state, replacing the
 * previous value.
 */
package com.garberen.player.ui

import com.garberen.player.data.db.FavTrack
import kotlinx.coroutines.flow.FlowCollector

class TracksCollector(private val viewModel: MainViewModel) : FlowCollector<List<FavTrack>> {
    override suspend fun emit(value: List<FavTrack>) {
        viewModel._tracks.value = value
    }
}

/*
 * Pushes every favourite-artist list the flow emits straight into the view model's artist state,
 * replacing what was there.
 */
package com.garberen.player.ui

import com.garberen.player.data.db.FavArtist
import kotlinx.coroutines.flow.FlowCollector

class ArtistsCollector(private val viewModel: MainViewModel) : FlowCollector<List<FavArtist>> {
    override suspend fun emit(value: List<FavArtist>) {
        viewModel._artists.value = value
    }
}

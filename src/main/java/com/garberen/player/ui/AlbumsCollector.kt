/*
 * Copies each emitted favourite-album list into the view model's album state, replacing the
 * previous value wholesale.
 */
package com.garberen.player.ui

import com.garberen.player.data.db.FavAlbum
import kotlinx.coroutines.flow.FlowCollector

class AlbumsCollector(private val viewModel: MainViewModel) : FlowCollector<List<FavAlbum>> {
    override suspend fun emit(value: List<FavAlbum>) {
        viewModel._albums.value = value
    }
}

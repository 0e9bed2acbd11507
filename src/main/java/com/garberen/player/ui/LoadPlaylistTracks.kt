/*
 * A null id empties playlist tracks; otherwise that playlist's tracks are collected into state.
 */
package com.garberen.player.ui

suspend fun MainViewModel.loadPlaylistTracks(id: Long?) {
    if (id == null) _playlistTracks.value = emptyList()
    else repo.playlistTracks(id).collect(PlaylistTracksCollector(this))
}

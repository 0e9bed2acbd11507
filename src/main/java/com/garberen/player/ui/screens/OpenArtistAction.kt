/*
 * Opens the artist with the given name, taking the source from the stored track rather than from
 * the caller.
 */
package com.garberen.player.ui.screens

import com.garberen.player.data.model.Track
import com.garberen.player.ui.MainViewModel

private class OpenArtistAction(
    private val vm: MainViewModel,
    private val track: Track,
) : (String) -> Unit {
    override fun invoke(name: String) {
        vm.openArtist(name, track.source)
    }
}

/*
 * Plays the whole display list starting at the stored index, holding both so that the callback
 * takes no arguments.
 */
package com.garberen.player.ui.screens

import com.garberen.player.data.model.Track
import com.garberen.player.ui.MainViewModel

private class PlayListAction(
    private val vm: MainViewModel,
    private val display: List<Track>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        vm.playList(display, index)
    }
}

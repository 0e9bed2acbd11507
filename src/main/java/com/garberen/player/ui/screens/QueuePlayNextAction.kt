/*
 * Click callback that hands its captured track to the view model's playNext when invoked.
 */
package com.garberen.player.ui.screens

import com.garberen.player.data.model.Track
import com.garberen.player.ui.MainViewModel

internal class QueuePlayNextAction(
    private val vm: MainViewModel,
    private val item: Track,
) : () -> Unit {
    override fun invoke() {
        vm.playNext(item)
    }
}

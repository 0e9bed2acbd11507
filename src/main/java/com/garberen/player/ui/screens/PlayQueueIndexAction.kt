/*
 * Click callback that holds a fixed queue index and asks the view model to play it.
 */
package com.garberen.player.ui.screens

import com.garberen.player.ui.MainViewModel

internal class PlayQueueIndexAction(
    private val vm: MainViewModel,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        vm.playQueueIndex(index)
    }
}

/*
 * Callback with no arguments that asks the view model to play the group from a fixed index.
 */
package com.garberen.player.ui.screens

import com.garberen.player.ui.MainViewModel

internal class PlayGroupFromAction(private val vm: MainViewModel, private val index: Int): () -> Unit {
    override fun invoke() {
        vm.playGroupFrom(index)
    }
}

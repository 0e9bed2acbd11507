/*
 * Hides the track's menu, then asks the view model to play that track next.
 */
package com.garberen.player.ui.screens

import androidx.compose.runtime.MutableState
import com.garberen.player.data.model.Track
import com.garberen.player.ui.MainViewModel

internal class PlayNextAction(
    private val vm: MainViewModel,
    private val track: Track,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The menu state is set to false before the view model is called.
        menu.value = false
        vm.playNext(track)
    }
}

/*
 * Disposal result that calls closePartyPage on the view model when its effect leaves composition.
 */
package com.garberen.player.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.garberen.player.ui.MainViewModel

private class PartyPageDisposer(
    private val vm: MainViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.closePartyPage()
    }
}

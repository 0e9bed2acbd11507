/*
 * On true, adds the player listener once, guarded by listenerAttached; on false, only clears the
 * flag.
 */
package com.garberen.player.ui

import com.garberen.player.player.PlayerClient
import kotlinx.coroutines.flow.FlowCollector

class PlayerListenerAttacher(private val viewModel: MainViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // With no controller the flag stays false, so a later true emission retries.
        if (value) { if (!viewModel.listenerAttached) PlayerClient.controller?.let { it.addListener(viewModel.playerListener); viewModel.listenerAttached = true } }
        else { viewModel.listenerAttached = false }
    }
}

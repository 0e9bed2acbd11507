/*
 * Stores each emitted total play count in the view model's play-count state.
 */
package com.garberen.player.ui

import kotlinx.coroutines.flow.FlowCollector

class TotalPlaysCollector(private val viewModel: MainViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel._totalPlays.value = value
    }
}

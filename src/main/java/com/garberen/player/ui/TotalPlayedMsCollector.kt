/*
 * Stores each emitted total playing time, in milliseconds, in view model state.
 */
package com.garberen.player.ui

import kotlinx.coroutines.flow.FlowCollector

class TotalPlayedMsCollector(private val viewModel: MainViewModel) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        viewModel._totalPlayedMs.value = value
    }
}

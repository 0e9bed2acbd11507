/*
 * Writes each top played stats list from the flow into the view model's top-played state as is.
 */
package com.garberen.player.ui

import com.garberen.player.data.db.PlayStat
import kotlinx.coroutines.flow.FlowCollector

class TopPlayedCollector(private val viewModel: MainViewModel) : FlowCollector<List<PlayStat>> {
    override suspend fun emit(value: List<PlayStat>) {
        viewModel._topPlayed.value = value
    }
}

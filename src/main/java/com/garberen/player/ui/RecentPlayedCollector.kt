/*
 * Writes each recently played stats list from the flow into the view model's recent-played state.
 */
package com.garberen.player.ui

import com.garberen.player.data.db.PlayStat
import kotlinx.coroutines.flow.FlowCollector

class RecentPlayedCollector(private val viewModel: MainViewModel) : FlowCollector<List<PlayStat>> {
    override suspend fun emit(value: List<PlayStat>) {
        viewModel._recentPlayed.value = value
    }
}

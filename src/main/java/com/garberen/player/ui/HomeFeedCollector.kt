/*
 * Stores each home feed the flow emits in the view model's feed state.
 */
package com.garberen.player.ui

import com.garberen.player.data.recommend.HomeFeed
import kotlinx.coroutines.flow.FlowCollector

class HomeFeedCollector(private val viewModel: MainViewModel) : FlowCollector<HomeFeed> {
    override suspend fun emit(value: HomeFeed) {
        viewModel._homeFeed.value = value
    }
}

/*
 * On each queue emission, republishes the party queue only while this device is host; the emitted
 * list itself is unused.
 */
package com.garberen.player.ui

import com.garberen.player.data.model.Track
import com.garberen.player.data.party.PartyRole
import kotlinx.coroutines.flow.FlowCollector

class PartyHostPublisher(private val viewModel: MainViewModel) : FlowCollector<List<Track>> {
    override suspend fun emit(value: List<Track>) {
        if (viewModel.party.role.value == PartyRole.HOST) viewModel.party.publishQueue()
    }
}

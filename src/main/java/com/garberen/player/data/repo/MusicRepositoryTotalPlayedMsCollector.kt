/*
 * Forwards each nullable Long downstream as a number, replacing null with 0L.
 */
package com.garberen.player.data.repo

import kotlinx.coroutines.flow.FlowCollector

internal class MusicRepositoryTotalPlayedMsCollector(private val collector: FlowCollector<Long>) :
    FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        collector.emit(value ?: 0L)
    }
}

/*
 * Exposes a nullable Long flow as non-null Long by collecting the source through
 * MusicRepositoryTotalPlayedMsCollector, which turns null into 0.
 */
package com.garberen.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MusicRepositoryTotalPlayedMsFlow(private val source: Flow<Long?>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(MusicRepositoryTotalPlayedMsCollector(collector))
    }
}

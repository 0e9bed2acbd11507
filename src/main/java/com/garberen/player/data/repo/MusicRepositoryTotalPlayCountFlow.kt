/*
 * Wraps an Int flow so each collection runs the source through
 * TotalPlayCountCollector around the downstream collector.
 */
package com.garberen.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MusicRepositoryTotalPlayCountFlow(private val source: Flow<Int>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(TotalPlayCountCollector(collector))
    }
}

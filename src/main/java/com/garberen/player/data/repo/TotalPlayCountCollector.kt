/*
 * Forwards each nullable count downstream, sending 0 in place of null.
 */
package com.garberen.player.data.repo

import kotlinx.coroutines.flow.FlowCollector

internal class TotalPlayCountCollector(
        private val downstream: FlowCollector<Int>
    ) : FlowCollector<Int?> {
        override suspend fun emit(value: Int?) {
            downstream.emit(value ?: 0)
        }
    }

/*
 * Immutable value pairing an optional Track with a millisecond position, a millisecond duration
 * and a playing flag.
 */
package com.garberen.player.data.party

import com.garberen.player.data.model.Track

data class PartySnapshot(
    val track: Track?,
    val positionMs: Long,
    val playing: Boolean,
    val durationMs: Long
)

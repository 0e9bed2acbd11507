/*
 * Carries a playback action as a plain string whose known values are the companion constants,
 * though the type accepts any string; commands that need no number or track keep the defaults 0
 * and null.
 */
package com.garberen.player.data.party

import com.garberen.player.data.model.Track

/** Playback command with an optional numeric value and track. */
data class PartyCommand(
    val action: String,
    val value: Long = 0L,
    val track: Track? = null,
) {
    companion object {
        const val PLAY = "play"
        const val PAUSE = "pause"
        const val NEXT = "next"
        const val PREV = "prev"
        const val SEEK = "seek"
        const val PLAY_INDEX = "playIndex"
        const val PLAY_NEXT = "playNext"
    }
}

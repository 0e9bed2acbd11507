/*
 * Pairs a mood label with its song count.
 */
package com.garberen.player.data.party

data class PartyMood(val label: String, val songs: Int)

/*
 * Pairs a genre label with its song count and a float share.
 */
package com.garberen.player.data.party

data class PartyGenre(val label: String, val songs: Int, val share: Float)

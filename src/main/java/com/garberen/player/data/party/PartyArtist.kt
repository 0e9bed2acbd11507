/*
 * Holds an artist name, its play count and an optional genre.
 */
package com.garberen.player.data.party

data class PartyArtist(val name: String, val plays: Int, val genre: String?)

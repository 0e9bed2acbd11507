/*
 * Orders tracks so that ones credited to the given artist, ignoring case, come first.
 */
package com.garberen.player.data.repo

import com.garberen.player.data.model.Track

internal class ArtistTrackComparator(private val artist: String) : Comparator<Track> {
    override fun compare(a: Track, b: Track): Int {
        val am = a.artists.any { it.equals(artist, true) }
        val bm = b.artists.any { it.equals(artist, true) }
        // Reversed arguments: true sorts before false.
        return compareValues(bm, am)
    }
}

/*
 * Hands play statistics, favourites and the refresh key to the recommendation builder unchanged
 * and returns the home feed it builds.
 */
package com.garberen.player.ui

import com.garberen.player.data.db.FavArtist
import com.garberen.player.data.db.FavTrack
import com.garberen.player.data.db.PlayStat
import com.garberen.player.data.recommend.HomeFeed
import com.garberen.player.data.recommend.HomeRecommendations

/**
 * No filtering or caching happens here, so the same inputs give whatever the builder returns for
 * them.
 */
fun buildHomeFeed(
    top: List<PlayStat>,
    favTracks: List<FavTrack>,
    favArtists: List<FavArtist>,
    recent: List<PlayStat>,
    refreshKey: Int
): HomeFeed = HomeRecommendations.build(top, favTracks, favArtists, recent, refreshKey)

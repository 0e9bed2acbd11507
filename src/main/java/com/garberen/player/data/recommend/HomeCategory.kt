package com.garberen.player.data.recommend

import com.garberen.player.data.model.Track

/** A named group of recommendations on the Home dashboard. */
data class HomeCategory(
    val title: String,
    val tracks: List<Track>
)

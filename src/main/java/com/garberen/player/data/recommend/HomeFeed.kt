/*
 * Bundles the Home dashboard's track rows and categories, each defaulting to an empty list.
 */
package com.garberen.player.data.recommend

import com.garberen.player.data.model.Track

/** Curated rows for the Home dashboard. */
data class HomeFeed(
    val top: List<Track> = emptyList(),
    val forYou: List<Track> = emptyList(),
    val recent: List<Track> = emptyList(),
    val categories: List<HomeCategory> = emptyList()
) {
    /**
     * Ignores categories, so a feed holding only categories still reports empty.
     */
    val isEmpty: Boolean get() = top.isEmpty() && forYou.isEmpty() && recent.isEmpty()
}

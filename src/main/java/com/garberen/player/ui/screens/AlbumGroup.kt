package com.garberen.player.ui.screens

import com.garberen.player.data.model.Track

/**
 * Equality compares name, count and track together.
 */
internal data class AlbumGroup(val name: String, val count: Int, val track: Track)

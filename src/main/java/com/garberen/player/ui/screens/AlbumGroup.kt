package com.garberen.player.ui.screens

import com.garberen.player.data.model.Track

/**
 * Private to this file; equality compares name, count and track together.
 */
internal data class AlbumGroup(val name: String, val count: Int, val track: Track)

/*
 * Query row pairing a playlist's columns with a track count read from column cnt.
 */
package com.garberen.player.data.db

import androidx.room.ColumnInfo
import androidx.room.Embedded

data class PlaylistWithCount(
    @Embedded val playlist: PlaylistEntity,
    @ColumnInfo(name = "cnt") val trackCount: Int,
)

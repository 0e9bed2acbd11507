/*
 * Room entity for the playlist table: an id of 0 lets SQLite assign one, and names must be unique.
 */
package com.garberen.player.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** 歌单。 */
@Entity(
    tableName = "playlist",
    indices = [Index("name", unique = true)],
)
data class PlaylistEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val createdAt: Long,
)

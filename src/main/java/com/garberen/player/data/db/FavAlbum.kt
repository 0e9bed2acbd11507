package com.garberen.player.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 收藏的专辑 */
@Entity(tableName = "fav_album")
data class FavAlbum(
    @PrimaryKey val albumKey: String,
    val album: String,
    val artist: String,
    val picId: String,
    val source: String,
    val createdAt: Long
)

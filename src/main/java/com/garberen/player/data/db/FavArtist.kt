package com.garberen.player.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 收藏的歌手 */
@Entity(tableName = "fav_artist")
data class FavArtist(
    @PrimaryKey val artist: String,
    val picId: String,
    val source: String,
    val createdAt: Long
)

package com.garberen.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.garberen.player.data.db.FavArtist
import com.garberen.player.data.model.GroupType
import com.garberen.player.ui.MainViewModel

internal class ArtistLazyItemContent(
    private val items: List<FavArtist>,
    private val vm: MainViewModel,
    private val onOpenGroup: (GroupType, String, String, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val artist = items[index]

        // Artist rows pass an empty string as the last group argument and remove by artist name.
        // The cover also comes from albumCover, and the 26dp corner sets them apart from albums.
        FavoriteGroupRow(
            primary = artist.artist,
            secondary = "查看全部歌曲",
            cover = vm.albumCover(artist.picId),
            corner = 26.dp,
            onClick = { onOpenGroup(GroupType.ARTIST, artist.artist, artist.source, "") },
            onRemove = { vm.removeArtistFavorite(artist.artist) },
        )
    }
}

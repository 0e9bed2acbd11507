package com.garberen.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.garberen.player.data.db.FavAlbum
import com.garberen.player.data.model.GroupType
import com.garberen.player.ui.MainViewModel

internal class AlbumLazyItemContent(
    private val items: List<FavAlbum>,
    private val vm: MainViewModel,
    private val onOpenGroup: (GroupType, String, String, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val album = items[index]

        // Opening passes album, source and artist as the group arguments, but removal goes by
        // albumKey; the cover comes from picId and the corner is 10dp.
        FavoriteGroupRow(
            primary = album.album,
            secondary = album.artist,
            cover = vm.albumCover(album.picId),
            corner = 10.dp,
            onClick = { onOpenGroup(GroupType.ALBUM, album.album, album.source, album.artist) },
            onRemove = { vm.removeAlbumFavorite(album.albumKey) },
        )
    }
}

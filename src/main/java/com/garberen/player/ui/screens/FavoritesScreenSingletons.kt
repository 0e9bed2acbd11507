/*
 * Holds ready-made composable lambdas for the favorites screen: icons, spacers, button contents,
 * menu labels and texts for the delete-playlist dialog. Each property is created once when the
 * object first loads. Every caller then gets the same instance on every recomposition, so
 * composables that take it as a parameter see an unchanged value. The lambdas hold no state and
 * can be used in any order.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Album
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garberen.player.ui.components.MenuLabel

internal object FavoritesScreenSingletons {
    /**
     * Draws nothing, for slots that need a composable but have no content.
     */
    val emptyScreenLambda: @Composable () -> Unit = {}

    /**
     * These icons pass null as content description, so accessibility services treat them as
     * decorative; all three are 18dp.
     */
    val musicNoteIcon: @Composable () -> Unit = { Icon(Icons.Rounded.MusicNote, null, Modifier.size(18.dp)) }

    val albumIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Album, null, Modifier.size(18.dp)) }

    val personIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Person, null, Modifier.size(18.dp)) }

    /**
     * The top, bottom and trailing spacers are each 96dp high. Their LazyItemScope receiver lets
     * them be passed straight in as lazy list item content.
     */
    val topSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(96.dp))
    }

    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(96.dp))
    }

    val allFavoritesLabel: @Composable () -> Unit = {
        Text("全部收藏", style = MaterialTheme.typography.labelMedium)
    }

    /**
     * The RowScope receiver fits a button's content slot, laid out as a 16dp play icon, a 4dp gap,
     * then the label.
     */
    val playAllButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.PlayArrow, null, Modifier.size(16.dp))
        Spacer(Modifier.size(4.dp))
        Text("播放全部")
    }

    val renameButtonContent: @Composable RowScope.() -> Unit = {
        Text("重命名")
    }

    val deleteButtonContent: @Composable RowScope.() -> Unit = {
        Text("删除")
    }

    /**
     * Unlike the 18dp icons, this one has a content description, and its tint is read from the
     * theme at composition time.
     */
    val moreIcon: @Composable () -> Unit = { Icon(Icons.Rounded.MoreVert, "更多", tint = MaterialTheme.colorScheme.onSurfaceVariant) }

    val playNextMenuLabel: @Composable () -> Unit = {
        MenuLabel("下一首播放")
    }

    val addToPlaylistMenuLabel: @Composable () -> Unit = {
        MenuLabel("加入到歌单")
    }

    val removeFromPlaylistMenuLabel: @Composable () -> Unit = {
        MenuLabel("从这个歌单移除")
    }

    val unfavoriteMenuLabel: @Composable () -> Unit = {
        MenuLabel("取消收藏")
    }

    val trailingSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(96.dp))
    }

    val deleteConfirmTitle: @Composable () -> Unit = {
        Text("删除这个歌单？", style = MaterialTheme.typography.titleMedium)
    }

    /**
     * Tells the user that deleting removes only the playlist, while its songs stay in favorites.
     */
    val deleteConfirmBody: @Composable () -> Unit = {
        Text("只删歌单本身，里面的歌还在收藏里，单曲不会丢。", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    /**
     * Same text as deleteButtonContent, but a separate lambda instance.
     */
    val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text("删除")
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * Labelled for accessibility, unlike the decorative icons above.
     */
    val unfavoriteIcon: @Composable () -> Unit = { Icon(Icons.Rounded.DeleteOutline, "取消收藏", tint = MaterialTheme.colorScheme.onSurfaceVariant) }
}

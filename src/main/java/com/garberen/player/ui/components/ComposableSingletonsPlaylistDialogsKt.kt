/*
 * Stores composable lambdas for menu labels, an overflow icon, dialog button texts and a
 * text-field placeholder as fixed values, so callers pass the same instance on each recomposition
 * instead of allocating a new lambda.
 */
package com.garberen.player.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Kotlin initialises each property once, on first access to the object, and every later read
 * returns that same lambda.
 */
internal object ComposableSingletonsPlaylistDialogsKt {
    // Shared, capture-free composable content used by the playlist dialogs and the song menu.
    internal val playNextLabel: @Composable () -> Unit = {
        MenuLabel("下一首播放")
    }

    internal val addToPlaylistLabel: @Composable () -> Unit = {
        MenuLabel("加入到歌单")
    }

    /**
     * The tint is read from MaterialTheme at composition time, so it follows whatever theme
     * encloses the call site.
     */
    internal val moreIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.MoreVert,
            contentDescription = "更多",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * The RowScope receiver lets this lambda fill a Material3 button's content slot directly.
     */
    internal val doneTextButtonContent: @Composable RowScope.() -> Unit = {
        Text("完成")
    }

    internal val playlistNamePlaceholder: @Composable () -> Unit = {
        Text("比如：通勤路上、深夜、跑步")
    }

    internal val cancelTextButtonContent: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}

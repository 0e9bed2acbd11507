/*
 * Keeps fixed composable lambdas for the lyrics screen: a collapse arrow, previous and next icons
 * tinted onSurface, and a primary-coloured label for a RowScope slot such as button content. Being
 * object properties, each is one shared instance.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Colours and typography are read inside each lambda when it runs, so they follow whichever
 * MaterialTheme encloses the caller.
 */
object ComposableSingletonsLyricsScreen {

    internal val collapseIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.KeyboardArrowDown, contentDescription = "回到播放页")
    }

    internal val previousIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.SkipPrevious, contentDescription = "上一首", tint = MaterialTheme.colorScheme.onSurface)
    }

    internal val nextIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.SkipNext, contentDescription = "下一首", tint = MaterialTheme.colorScheme.onSurface)
    }

    // Label of the button that scrolls back to the current lyric line
    internal val backToCurrentLineLabel: @Composable RowScope.() -> Unit = {
        Text(text = "回到当前句", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
    }
}

/*
 * Holds the now-playing screen's composable lambdas as object-level vals, so each lambda is built
 * once and the same instance goes to every slot that uses it. Most draw one icon with a content
 * description. A few take a RowScope or LazyItemScope receiver, so they fit only slots that supply
 * that scope. Colours from MaterialTheme are read when a lambda runs, so they follow the theme at
 * the call site.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// NowPlayingScreen 中复用的可组合 lambda 单例。
internal object NowPlayingScreenKt {

    internal val collapseIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = "收起")
    }

    /**
     * The tint is looked up from the surrounding theme's colorScheme during composition, not when
     * this val is created.
     */
    internal val shareIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Share, contentDescription = "分享歌曲", tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    internal val paletteIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Palette, contentDescription = "换皮肤 / 换背景", tint = MaterialTheme.colorScheme.primary)
    }

    internal val previousIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.SkipPrevious, contentDescription = "上一首")
    }

    internal val nextIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.SkipNext, contentDescription = "下一首")
    }

    internal val queueIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.QueueMusic, contentDescription = "播放列表", tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    /**
     * The tint is fixed white and ignores the theme, so its contrast depends on what it is drawn
     * over.
     */
    internal val closeIconWhite: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, contentDescription = "关闭", tint = Color.White)
    }

    /**
     * The RowScope receiver lets this fill a row-shaped content slot: an 18dp icon, an 8dp gap,
     * then the label. The icon's description is null because the text beside it already names the
     * action.
     */
    internal val downloadButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Download, null, Modifier.size(18.dp))
        Spacer(Modifier.size(8.dp)); Text("保存封面")
    }

    internal val doneTextButtonContent: @Composable RowScope.() -> Unit = { Text("完成") }

    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, "关闭")
    }

    /**
     * Gives a fixed 12dp vertical gap when used as the body of a lazy list item.
     */
    internal val spacerLazyItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }

    internal val moreIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.MoreVert, "更多", Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    internal val nextPlayText: @Composable () -> Unit = { Text("下一首播放", style = MaterialTheme.typography.bodyMedium) }
}

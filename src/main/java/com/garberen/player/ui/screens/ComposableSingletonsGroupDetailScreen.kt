/*
 * Holds fixed composable lambdas for the group detail screen: a back arrow icon, a primary-tinted
 * play icon and a 16 dp spacer for use as a lazy list item. Because they are object properties,
 * every read returns the same lambda instance.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The play icon reads its tint from MaterialTheme only when invoked, so it follows the theme
 * around its call site.
 */
object ComposableSingletonsGroupDetailScreen {

    // Back navigation icon
    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.ArrowBack, contentDescription = "返回")
    }

    // Play icon tinted with the primary color
    internal val playIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.PlayArrow, contentDescription = "播放", tint = MaterialTheme.colorScheme.primary)
    }

    // Bottom spacing item of the list
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }
}

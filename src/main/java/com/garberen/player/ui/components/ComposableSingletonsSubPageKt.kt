/*
 * Keeps one back-arrow icon lambda whose content description gives accessibility services a label.
 */
package com.garberen.player.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Initialised once on first access, so every read returns the same instance.
 */
internal object ComposableSingletonsSubPageKt {
    // Back-arrow icon shown in the sub page's top bar.
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.ArrowBack,
            contentDescription = "返回",
        )
    }
}

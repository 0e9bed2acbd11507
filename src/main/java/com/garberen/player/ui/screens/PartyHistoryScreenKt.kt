/*
 * Keeps the report button's label as one lambda built once and reused; its RowScope receiver fits
 * row-shaped content slots, and its style follows the current theme.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PartyHistoryScreen 中复用的可组合 lambda 单例。
internal object PartyHistoryScreenKt {

    internal val reportButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "报告",
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

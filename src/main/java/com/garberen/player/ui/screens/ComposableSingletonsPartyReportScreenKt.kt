/*
 * Keeps the party report screen's close icon and save-report label as fixed composable lambdas,
 * each one shared by every reader of its val.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsPartyReportScreenKt {
    /**
     * The second Icon argument is the content description that accessibility services read out.
     */
    internal val closeIconLambda: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, "关闭")
    }

    internal val saveReportLambda: @Composable RowScope.() -> Unit = {
        Text("收下这份报告")
    }
}

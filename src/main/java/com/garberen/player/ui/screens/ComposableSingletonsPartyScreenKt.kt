/*
 * Holds the party screen's button and field contents as fixed composable lambdas, each created
 * once and shared by every reader of its val. Lambdas with a RowScope receiver can only be passed
 * where row-scoped content is expected, such as a button's label slot. The two plain lambdas take
 * no receiver, so they fit any ordinary composable slot.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsPartyScreenKt {
    /**
     * The icon has a null content description, so only the Text gives this content a label for
     * accessibility; the 8 dp Spacer separates it from the 18 dp icon.
     */
    internal val inviteFriendsIconLambda: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Share, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("邀请朋友一起听")
    }

    internal val openRoomLambda: @Composable RowScope.() -> Unit = {
        Text("开房")
    }

    internal val joinLambda: @Composable RowScope.() -> Unit = {
        Text("加入")
    }

    internal val manualHostInputLambda: @Composable () -> Unit = {
        Text("手动输入主机地址")
    }

    /**
     * Always shows this fixed literal address, whatever the network offers.
     */
    internal val hostAddressLambda: @Composable () -> Unit = {
        Text("192.168.1.5")
    }

    internal val connectLambda: @Composable RowScope.() -> Unit = {
        Text("连接")
    }

    /**
     * The labelSmall style from the current MaterialTheme makes this label smaller than the other
     * labels, which use the default text style.
     */
    internal val resyncLambda: @Composable RowScope.() -> Unit = {
        Text("重新同步", style = MaterialTheme.typography.labelSmall)
    }

    internal val leaveRoomLambda: @Composable RowScope.() -> Unit = {
        Text("退出房间")
    }
}

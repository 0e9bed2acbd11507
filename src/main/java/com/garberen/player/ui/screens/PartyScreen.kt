/*
 * Renders the listen-together screen from the view model's party flows, choosing its cards by the
 * current role. With no role it shows HostCard and JoinCard, whose callbacks clear any error and
 * then ask the view model to host or join. As host or guest it shows RoomCard, the merged
 * listening records and a leave button, and the host also gets an invite share. A DisposableEffect
 * opens the party page and refreshes the summary on entry, and closes the page on exit. The
 * summary card at the bottom sets local state that swaps the whole screen for the history screen.
 */
package com.garberen.player.ui.screens

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garberen.player.data.model.Track
import com.garberen.player.data.party.PartyLink
import com.garberen.player.data.party.PartyPoetry
import com.garberen.player.data.party.PartyRole
import com.garberen.player.data.party.PartyRoom
import com.garberen.player.data.party.PartyStatItem
import com.garberen.player.data.party.PartySummary
import com.garberen.player.ui.MainViewModel
import com.garberen.player.ui.components.SubPage
import com.garberen.player.ui.components.TwoPeopleGlyph
import com.garberen.player.util.ShareText
import kotlinx.coroutines.delay

/** 一起听：同一 WiFi 下开房间或加入房间，一起听同一首歌 */
@Composable
fun PartyScreen(
    vm: MainViewModel,
    onBack: () -> Unit,
) {
    // Each flow is collected with lifecycle awareness, so collection pauses while the screen is
    // below the STARTED state and every emitted value recomposes the screen.
    val role by vm.partyRole.collectAsStateWithLifecycle()
    val code by vm.partyRoomCode.collectAsStateWithLifecycle()
    val hostName by vm.partyHostName.collectAsStateWithLifecycle()
    val members by vm.partyMembers.collectAsStateWithLifecycle()
    val rooms by vm.partyRooms.collectAsStateWithLifecycle()
    val latency by vm.partyLatency.collectAsStateWithLifecycle()
    val stats by vm.partyStats.collectAsStateWithLifecycle()
    val connected by vm.partyConnected.collectAsStateWithLifecycle()
    val hostIp by vm.partyLocalIp.collectAsStateWithLifecycle()
    val error by vm.partyError.collectAsStateWithLifecycle()
    val current by vm.current.collectAsStateWithLifecycle()
    val summary by vm.partySummary.collectAsStateWithLifecycle()
    val remoteAt by vm.partyRemoteAt.collectAsStateWithLifecycle()
    // Used only to launch the share chooser in the host branch.
    val context = LocalContext.current
    val pattern by vm.pattern.collectAsStateWithLifecycle()
    val appBackdrop by vm.appBackdrop.collectAsStateWithLifecycle()
    val overlayPattern by vm.overlayPattern.collectAsStateWithLifecycle()
    // Kept with remember, not rememberSaveable, so it resets to false whenever PartyScreen leaves
    // composition or the activity is recreated.
    var showHistory by remember { mutableStateOf(false) }

    // The return comes before the DisposableEffect. While history is shown, the effect leaves
    // composition and its onDispose calls closePartyPage. Closing history composes the effect
    // again, which calls openPartyPage and refreshPartySummary once more.
    if (showHistory) {
        PartyHistoryScreen(vm) { showHistory = false }
        return
    }

    // Keyed on Unit, so it runs once each time this part enters composition, and every
    // openPartyPage call is paired with exactly one closePartyPage call.
    DisposableEffect(Unit) {
        vm.openPartyPage()
        vm.refreshPartySummary()
        onDispose { vm.closePartyPage() }
    }

    SubPage(
        "一起听",
        onBack,
        pattern,
        appBackdrop,
        overlayPattern,
    ) {
        // Only NONE gets the how-to-connect text. Any other role gets the text saying both sides
        // can control playback.
        Text(
            if (role == PartyRole.NONE)
                "两台手机连同一个 WiFi，就能一起听同一首歌。谁都不用登录，也不用连服务器。"
            else
                "房间里的操作双方都能做：切歌、暂停、拖进度，另一边会跟着动。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // 出错提示
        error?.let { msg ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.9f),
                ),
            ) {
                Text(
                    msg,
                    modifier = Modifier.padding(12.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        when (role) {
            PartyRole.NONE -> {
                // The error is cleared before the new attempt, so a message from an earlier
                // failure doesn't stay up while the new host or join call runs.
                HostCard(localIp = hostIp, onHost = {
                    vm.clearPartyError()
                    vm.hostParty()
                })
                JoinCard(rooms = rooms, onJoin = {
                    vm.clearPartyError()
                    vm.joinParty(it)
                })
            }

            PartyRole.HOST -> {
                // RoomCard reads connected, latency, remoteAt and onResync only in its guest
                // branch, so the host passes fixed values and a no-op for them.
                RoomCard(
                    roomCode = code,
                    subtitle = "你是主机 · ${members.size} 人在听",
                    connected = true,
                    latency = 0L,
                    members = members,
                    current = current,
                    isHost = true,
                    localIp = hostIp,
                    remoteAt = 0L,
                    onResync = { },
                )
                // The invite text is built from the local IP, the room code and a download
                // address, then sent as text/plain through the system chooser. hostIp is passed as
                // it stands, even when blank.
                Button(
                    onClick = {
                        val text = ShareText.party(
                            hostIp,
                            code,
                            "https://downloads.example/update/",
                        )
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, text)
                        }
                        context.startActivity(Intent.createChooser(send, "邀请一起听"))
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("邀请对方加入")
                }
                // Host and guest both show the same merged records list from partyStats.
                RecordsCard(stats)
                LeaveButton(onLeave = { vm.leaveParty() })
            }

            PartyRole.GUEST -> {
                // The same hostName is shown in both states. Only the wording changes with the
                // connected flag.
                val connLabel = if (connected) "已连上 ${hostName}" + " 的房间"
                else "正在连接 ${hostName}" + "…"
                RoomCard(
                    roomCode = code,
                    subtitle = connLabel,
                    connected = connected,
                    latency = latency,
                    members = if (members.isEmpty()) listOf(hostName) else members,
                    current = current,
                    isHost = false,
                    localIp = hostIp,
                    remoteAt = remoteAt,
                    onResync = { vm.resyncParty() },
                )
                RecordsCard(stats)
                LeaveButton(onLeave = { vm.leaveParty() })
            }
        }

        // 整页最底：历史总结（三种角色都能看）
        SummaryCard(summary = summary, onOpen = { showHistory = true })
    }
}

/** 历史总结卡：累计共听 / 一起几场 + 第一次。点进整页历史。 */
@Composable
private fun SummaryCard(summary: PartySummary, onOpen: () -> Unit) {
    // The card is clickable even when sessions is 0, so the history page can be opened with no
    // records.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TwoPeopleGlyph(
                    MaterialTheme.colorScheme.primary,
                    Modifier.size(18.dp),
                )
                Spacer(Modifier.size(8.dp))
                Text(
                    "你们的记录",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                )
                // The trailing label and the body below both branch on sessions == 0, which is the
                // only check for the empty state.
                Text(
                    if (summary.sessions == 0) "还没有" else "翻一翻 ›",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Spacer(Modifier.height(10.dp))
            if (summary.sessions == 0) {
                Text(
                    "第一次一起听完，这里就会开始记账。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // Aligning to the bottom, with 4dp bottom padding on the small label, lines the
                // label up near the foot of the large duration number.
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        PartyPoetry.duration(summary.totalMs),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Spacer(Modifier.size(6.dp))
                    Text(
                        "一起度过",
                        modifier = Modifier.padding(bottom = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Spacer(Modifier.height(2.dp))
                // PartyPoetry builds the line from the session count and the first-session time.
                // Neither value is formatted here.
                Text(
                    PartyPoetry.togetherLine(summary.sessions, summary.firstAt),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** 当主机：显示本机地址，开房间 */
@Composable
private fun HostCard(localIp: String, onHost: () -> Unit) {
    PanelCard {
        Text("开一个房间", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        Text(
            "这台手机当主机。开好后把下面的地址告诉对方，让对方在「加入房间」里填进去。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(10.dp))
        // A blank address shows the reading placeholder. Otherwise the address is followed by the
        // party port as display text only. The host button stays enabled either way.
        val ipText = if (localIp.isBlank()) "正在读取本机地址…" else {
            localIp + " : " + PartyLink.PORT
        }
        Text(ipText, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        Button(onClick = onHost, modifier = Modifier.fillMaxWidth()) { Text("开房间") }
    }
}

/** 当访客：自动列出同网段房间 + 手动 IP */
@Composable
private fun JoinCard(rooms: List<PartyRoom>, onJoin: (String) -> Unit) {
    // Held inside JoinCard, so the typed address is lost whenever the card leaves composition, for
    // example once the role changes away from NONE.
    var manualIp by remember { mutableStateOf("") }
    PanelCard {
        Text("加入房间", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        // An empty list is treated as "still searching". Discovery itself happens in the view
        // model, and the list updates through partyRooms.
        if (rooms.isEmpty()) {
            Text(
                "正在搜同一 WiFi 下的房间…" + "对方开房后这里会自动出现。" + "搜不到就手动填地址。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            Text(
                "搜到 ${rooms.size} 个房间，点一下就进去",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            // Each row joins by the room's ip, not by its room code. That is the same argument the
            // manual field passes to onJoin.
            for (room in rooms) {
                // The row is clipped to a rounded shape but is not clickable. Only the button
                // triggers a join.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(room.hostName + " 的房间", style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "房间 ${room.room} · ${room.ip}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    OutlinedButton(onClick = { onJoin(room.ip) }) { Text("加入") }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = manualIp,
            onValueChange = { manualIp = it },
            label = { Text("房间地址") },
            placeholder = { Text("或填对方的房间地址") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))
        // The button is enabled only for non-blank text. The text goes to onJoin untrimmed, so
        // leading or trailing spaces reach joinParty as typed.
        OutlinedButton(
            onClick = { onJoin(manualIp) },
            modifier = Modifier.fillMaxWidth(),
            enabled = manualIp.isNotBlank(),
        ) { Text("连接") }
    }
}

/** 房间状态：成员、当前播放、延迟、同步提示 */
@Composable
private fun RoomCard(
    roomCode: String,
    subtitle: String,
    localIp: String,
    isHost: Boolean,
    connected: Boolean,
    latency: Long,
    members: List<String>,
    current: Track?,
    remoteAt: Long = 0L,
    onResync: () -> Unit = {},
) {
    PanelCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank code shows four dashes, so the title keeps its shape before a code is known.
            val roomLabel = "房间 " + roomCode.ifBlank { "----" }
            Text(
                roomLabel,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            if (isHost) {
                Text(
                    "主机",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                )
            } else {
                val connText = if (connected) {
                    // A positive latency shows in milliseconds, for example 42 gives 延迟 42ms. Zero
                    // or below shows the plain connected label.
                    if (latency > 0) "延迟 $latency" + "ms" else "已连接"
                } else {
                    "连接中…"
                }
                Text(
                    connText,
                    color = if (connected) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            subtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The address line appears only for the host, and only once a non-blank local IP has been
        // read.
        if (isHost && localIp.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                "让对方填：$localIp",
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(10.dp))
        // A null track shows the not-started text. Otherwise the name and artistText are joined
        // and cut to two lines.
        val trackText = if (current == null) "还没开始播放"
        else current.name + " · " + current.artistText
        Text(
            text = "在听：$trackText",
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = "在线：" + members.joinToString("、"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(8.dp))
        if (isHost) {
            Text(
                "正在把播放状态发给房间里的人",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall,
            )
        } else {
            // 同步状态：距上次收到主机播放状态过了几秒
            var now by remember { mutableStateOf(System.currentTimeMillis()) }
            // Ticking every second forces recomposition, so the drift label ages even when no new
            // state arrives. Keyed on Unit, the loop lives as long as the guest branch stays
            // composed and is cancelled when it leaves.
            LaunchedEffect(Unit) {
                while (true) { delay(1_000); now = System.currentTimeMillis() }
            }
            // remoteAt of 0 or less gives -1, meaning nothing has been received yet. Otherwise
            // drift is whole elapsed seconds, clamped at 0 when remoteAt is later than now.
            // Example: now minus remoteAt of 25_500 ms gives 25.
            val drift = if (remoteAt <= 0L) -1L else ((now - remoteAt) / 1000).coerceAtLeast(0)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The bands are -1 for nothing received, 0–3 for just now, 4–20 for N seconds ago,
                // and above 20 for interrupted. A drift of 25 gives 同步中断 · 25 秒前.
                val driftLabel = when {
                    drift < 0    -> "还没收到主机的播放状态"
                    drift <= 3   -> "已对齐 · 刚刚"
                    drift <= 20  -> "已对齐 · $drift 秒前"
                    else         -> "同步中断 · $drift 秒前"
                }
                Text(
                    driftLabel,
                    modifier = Modifier.weight(1f),
                    color = if (drift in 0..20) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The button shows only when the label is red and calls onResync, which the guest
                // branch wires to vm.resyncParty().
                if (drift !in 0..20) {
                    TextButton(
                        onClick = onResync,
                        contentPadding = PaddingValues(horizontal = 8.dp),
                    ) { Text("重新对齐") }
                }
            }
        }
    }
}

/** 两边合并的听歌记录：曲名 + 听了几遍 + 累计时长 */
@Composable
private fun RecordsCard(records: List<PartyStatItem>) {
    // The 30-second rule in the caption describes how records are counted. This card only displays
    // whatever list it receives.
    PanelCard {
        Text("房间听歌记录", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(4.dp))
        Text(
            "两边各自记录，合并后显示。听满 30 秒才算一遍。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(10.dp))
        if (records.isEmpty()) {
            Text(
                "还没有人听完一首歌",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // At most the first 20 items are shown, in the order the list arrives. Any further
                // items are silently left out.
                for (item in records.take(20)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                item.title,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // A blank or whitespace-only artist falls back to the unknown-artist
                            // label. item.who is shown as it stands.
                            val artistLabel = item.artist.takeUnless { it.isBlank() } ?: "未知歌手"
                            Text(
                                item.who + " · " + artistLabel,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        Spacer(Modifier.size(8.dp))
                        // The count is shown with the total time formatted by formatPartyDuration,
                        // for example 3 遍 · 1 小时 2 分.
                        Text(
                            item.count.toString() + " 遍 · " + formatPartyDuration(item.durationMs),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun LeaveButton(onLeave: () -> Unit) {
    // A thin wrapper so the host and guest branches share one label and full-width style.
    OutlinedButton(onClick = onLeave, modifier = Modifier.fillMaxWidth()) { Text("离开房间") }
}

// ─── 共用卡片 ──────────────────────────────────────────────────

@Composable
private fun PanelCard(content: @Composable ColumnScope.() -> Unit) {
    // The shared container behind most of this screen's cards. Content runs in ColumnScope, so
    // callers can use weight and other column modifiers inside it.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), content = content)
    }
}

/**
 * Converts milliseconds to whole minutes by truncating, clamping negatives to 0. Sixty minutes or
 * more splits into hours and leftover minutes. Example: 3_725_000 ms is 3725 s, which is 62 min,
 * shown as 1 小时 2 分. 59_999 ms gives 0 分钟.
 */
private fun formatPartyDuration(ms: Long): String {
    // The seconds are clamped before dividing, so a negative duration shows as 0 minutes rather
    // than a negative value.
    val totalMinutes = (ms / 1000).coerceAtLeast(0) / 60
    return when {
        totalMinutes >= 60 -> {
            val hours = totalMinutes / 60
            val minutes = totalMinutes % 60
            "${hours} 小时 ${minutes} 分"
        }

        else -> "${totalMinutes} 分钟"
    }
}

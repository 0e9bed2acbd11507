/*
 * Renders the listen-together indicators: a tappable pill badge with a status line, a smaller
 * non-clickable corner mark, and the shared two-people glyph both draw. PartyBadge picks its text
 * from the role, room code and latency, then appends a member count. Both pills take their tint
 * from the theme's primary color, and the glyph is drawn with plain canvas shapes sized as
 * fractions of its box.
 */
package com.garberen.player.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garberen.player.data.party.PartyRole

/**
 * 一起听状态徽标:一个抽象的「两个人」字形,再加一行小字:房主写「房间 <码>」
 * (没有房间码时写「主机」),加入者写「连接中」或延迟毫秒数;超过两人时附上人数。
 */
@Composable
fun PartyBadge(
    role: PartyRole,
    roomCode: String,
    latencyMs: Long,
    memberCount: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A latency of zero or less counts as still connecting. NONE yields an empty string, so the
    // badge then shows only the glyph and any member suffix.
    val description = when (role) {
        PartyRole.HOST -> if (roomCode.isBlank()) {
            "一起听 · 主机"
        } else {
            "一起听 · 房间 $roomCode"
        }
        PartyRole.GUEST -> if (latencyMs > 0) {
            "一起听 · ${latencyMs}ms"
        } else {
            "一起听 · 连接中"
        }
        PartyRole.NONE -> ""
    }
    val primary = MaterialTheme.colorScheme.primary
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(percent = 50))
            .background(primary.copy(alpha = 0.15f))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TwoPeopleGlyph(color = primary, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.size(6.dp))
        // The count is shown only past two people: 2 gives no suffix, while 5 gives " · 5人".
        val suffix = if (memberCount > 2) " · ${memberCount}人" else ""
        // One line with an ellipsis keeps a long room code from widening or wrapping the pill.
        Text(
            text = description + suffix,
            style = MaterialTheme.typography.labelMedium,
            color = primary,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A small corner mark: the two-people glyph on a translucent surface pill. */
@Composable
fun PartyCornerMark(modifier: Modifier = Modifier) {
    val primary = MaterialTheme.colorScheme.primary
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(percent = 50))
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.86f))
            .padding(horizontal = 7.dp, vertical = 5.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        TwoPeopleGlyph(color = primary, modifier = Modifier.size(16.dp))
    }
}

/**
 * The abstract "two people" avatar: two round heads and two oval shoulders,
 * drawn in a single [color]. The back figure is drawn at [backAlpha].
 */
@Composable
fun TwoPeopleGlyph(color: Color, modifier: Modifier = Modifier, backAlpha: Float = 0.45f) {
    Canvas(modifier = modifier) {
        // Every position is a fraction of the canvas, so the glyph scales with any size. Radii use
        // width only, so on a non-square canvas the heads follow the width.
        val w = size.width
        val h = size.height
        val back = color.copy(alpha = backAlpha)

        // Back figure (on the right, drawn first so the front sits on it).
        drawCircle(back, radius = w * 0.155f, center = Offset(w * 0.665f, h * 0.285f))
        // For example, on an 18dp canvas this oval spans x from about 8.6dp to 15.4dp.
        drawOval(
            back,
            topLeft = Offset(w * 0.475f, h * 0.545f),
            size = Size(w * 0.380f, h * 0.345f),
        )
        // Front figure (on the left).
        drawCircle(color, radius = w * 0.175f, center = Offset(w * 0.375f, h * 0.300f))
        // This oval spans 0.145w to 0.605w, overlapping the back oval that starts at 0.475w.
        drawOval(
            color,
            topLeft = Offset(w * 0.145f, h * 0.550f),
            size = Size(w * 0.460f, h * 0.380f),
        )
    }
}

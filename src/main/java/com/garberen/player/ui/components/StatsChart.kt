/*
 * Draws a listening-time line chart on a Canvas from a list of StatPoint values, and formats
 * durations and percent changes into text and a color. ListeningLineChart scales each point's ms
 * against the largest value and builds a smoothed line path plus a matching closed fill path. It
 * then marks the peak and the last point. Below the canvas it shows either one label per point or,
 * when no point is above zero, a single centered message. formatListeningTime, changeText and
 * ChangeColor work on plain values on their own.
 */
package com.garberen.player.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garberen.player.data.stats.StatPoint
import kotlin.math.max

@Composable
fun ListeningLineChart(
    points: List<StatPoint>,
    modifier: Modifier = Modifier,
    height: Dp = 156.dp,
) {
    val lineColor = MaterialTheme.colorScheme.primary
    val gridColor = MaterialTheme.colorScheme.outline
    // Also true for an empty list, since all() on no elements returns true, so empty input takes
    // the same message path as all-zero input.
    val allZero = points.all { it.ms <= 0L }
    Column(modifier = modifier.fillMaxWidth()) {
        Box(modifier = Modifier.fillMaxWidth().height(height)) {
            Canvas(modifier = Modifier.fillMaxWidth().height(height)) {
                val w = size.width
                val h = size.height
                val padTop = 10.dp.toPx()
                val padBottom = 6.dp.toPx()
                // coerceAtLeast keeps the plotting band positive even when the height is smaller
                // than both paddings together.
                val usable = (h - padTop - padBottom).coerceAtLeast(1f)
                val gridDash = PathEffect.dashPathEffect(floatArrayOf(6f, 8f), 0f)
                // Three dashed lines sit at the top, middle and bottom of the band, for example y
                // 10, 80 and 150 when padTop is 10 and usable is 140. They are drawn before the
                // empty check, so they appear even with no data.
                for (i in 0..2) {
                    val y = padTop + usable * i / 2f
                    drawLine(
                        color = gridColor.copy(alpha = 0.22f),
                        start = Offset(0f, y),
                        end = Offset(w, y),
                        strokeWidth = 1f,
                        pathEffect = gridDash,
                    )
                }
                if (points.isEmpty()) return@Canvas
                // The floor of 1 keeps the division in y() from dividing by zero when every value
                // is zero or negative.
                val maxValue = max(1L, points.maxOf { it.ms })
                val line = Path()
                val fill = Path()
                // A single point is centered; otherwise points span the full width edge to edge,
                // so five points on w = 400 land at 0, 100, 200, 300 and 400.
                fun x(i: Int) = if (points.size == 1) w / 2f else w * i / (points.size - 1)
                // Maps maxValue to padTop and zero to padTop + usable; with padTop 10, usable 140
                // and max 1000, a value of 500 gives y 80.
                fun y(ms: Long) = padTop + usable * (1f - ms.toFloat() / maxValue)

                points.forEachIndexed { i, p ->
                    val px = x(i)
                    val py = y(p.ms)
                    // The fill path starts on the bottom edge and rises to the first point, so
                    // closing it later encloses the area under the curve.
                    if (i == 0) {
                        line.moveTo(px, py)
                        fill.moveTo(px, h)
                        fill.lineTo(px, py)
                    } else {
                        val prevX = x(i - 1)
                        val prevY = y(points[i - 1].ms)
                        // Both control points share the horizontal midpoint, one at the previous
                        // height and one at the current height, so the curve flattens at every
                        // data point and passes through each point exactly.
                        val mid = (prevX + px) / 2f
                        line.cubicTo(mid, prevY, mid, py, px, py)
                        fill.cubicTo(mid, prevY, mid, py, px, py)
                    }
                }
                // Dropping to the bottom at the last x, then closing back to the starting bottom
                // corner, seals the fill region.
                fill.lineTo(x(points.lastIndex), h)
                fill.close()

                if (!allZero) {
                    drawPath(
                        path = fill,
                        brush = Brush.verticalGradient(
                            listOf(lineColor.copy(alpha = 0.26f), lineColor.copy(alpha = 0.02f)),
                            startY = padTop,
                            endY = h,
                        ),
                    )
                    drawPath(
                        path = line,
                        color = lineColor,
                        style = Stroke(width = 2.2.dp.toPx()),
                    )
                }
                // maxByOrNull returns the first index among equal maxima, so ties mark the
                // earliest point.
                val peakIndex = points.indices.maxByOrNull { points[it].ms } ?: -1
                if (peakIndex >= 0 && points[peakIndex].ms > 0L) {
                    val px = x(peakIndex)
                    val py = y(points[peakIndex].ms)
                    drawCircle(lineColor.copy(alpha = 0.2f), radius = 7.dp.toPx(), center = Offset(px, py))
                    drawCircle(lineColor, radius = 3.2.dp.toPx(), center = Offset(px, py))
                }
                // The last point gets a hollow ring; if it is also the peak, the ring is drawn
                // over the filled dot.
                if (points.isNotEmpty() && points.last().ms > 0L) {
                    val px = x(points.lastIndex)
                    val py = y(points.last().ms)
                    drawCircle(
                        lineColor,
                        radius = 3.0.dp.toPx(),
                        center = Offset(px, py),
                        style = Stroke(width = 1.6.dp.toPx()),
                    )
                }
                // With no positive data, a faint 1 px baseline replaces the line at the bottom of
                // the plotting band.
                if (allZero) {
                    drawRect(
                        color = gridColor.copy(alpha = 0.1f),
                        topLeft = Offset(0f, h - padBottom - 1f),
                        size = Size(w, 1f),
                    )
                }
            }
        }
        if (allZero) {
            Text(
                "\u8fd9\u6bb5\u65f6\u95f4\u8fd8\u6ca1\u6709\u8bb0\u5f55",
                modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Up to 12 points are all labelled; beyond that only the first, the last and every
                // fifth index are, so 30 points label 0, 5, 10, 15, 20, 25 and 29. Unlabelled
                // entries stay as empty weighted Text so every point keeps an equal-width slot.
                points.forEachIndexed { i, p ->
                    val showLabel = points.size <= 12 ||
                        i == 0 ||
                        i == points.lastIndex ||
                        (i % 5 == 0)
                    Text(
                        text = if (showLabel) p.label else "",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontSize = if (points.size > 14) 10.sp else 12.sp,
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Truncates to whole minutes, so 3,900,000 ms is 65 minutes and takes the hour branch with hours 1
 * and remainMin 5. A positive ms below 60,000 falls through to the last fixed string.
 */
fun formatListeningTime(ms: Long): String {
    if (ms <= 0L) return "0 \u5206\u949f"
    val min = ms / 60_000L
    val hours = min / 60L
    val remainMin = min % 60L
    return if (hours > 0L) "$hours \u5c0f\u65f6 $remainMin \u5206" else if (remainMin > 0L) "$remainMin \u5206\u949f" else "\u4e0d\u5230 1 \u5206\u949f"
}

/**
 * A negative percent is shown by its magnitude, so -12 renders as 12 inside the second template;
 * zero gets its own fixed string.
 */
fun changeText(percent: Int?): String {
    if (percent == null) return "\u4e0a\u4e00\u6bb5\u8fd8\u6ca1\u6709\u8bb0\u5f55"
    return when {
        percent > 0 -> "\u6bd4\u4e0a\u4e00\u6bb5\u591a $percent%"
        percent < 0 -> "\u6bd4\u4e0a\u4e00\u6bb5\u5c11 ${-percent}%"
        else -> "\u548c\u4e0a\u4e00\u6bb5\u6301\u5e73"
    }
}

/**
 * Only a negative percent uses onSurfaceVariant; null, zero and positive values all use the
 * primary color.
 */
@Composable
fun ChangeColor(percent: Int?): Color {
    return when {
        percent != null && percent < 0 -> MaterialTheme.colorScheme.onSurfaceVariant
        else -> MaterialTheme.colorScheme.primary
    }
}

/*
 * Draws themed backgrounds in Compose: a full-screen backdrop, an app wallpaper and a small
 * pattern swatch, each built as layers stacked in a Box over the color scheme's background. When
 * an image file is given, it is cropped to fill the Box, covered by a black or white scrim chosen
 * by system dark mode, and optionally overlaid with a faint pattern; otherwise the pattern is
 * drawn alone at a higher alpha. All three composables call the private drawPattern extension,
 * which picks shapes by SkinPattern, caps every alpha at maxAlpha and ends with a shared accent
 * fade at the top.
 */
package com.garberen.player.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * Children of the Box paint in declaration order, so the image sits lowest, then the scrim, then
 * the pattern, and the background-tinted gradient lands on top of everything.
 */
@Composable
fun SkinBackdrop(
    pattern: SkinPattern,
    modifier: Modifier = Modifier,
    image: File? = null,
    overlayPattern: Boolean = true
) {
    val scheme = MaterialTheme.colorScheme
    val dark = isSystemInDarkTheme()
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(scheme.background),
        contentAlignment = Alignment.TopStart
    ) {
        // With an image, the pattern is skipped when overlayPattern is false or the pattern is
        // NONE; without an image, the pattern is always requested, and drawPattern itself returns
        // early for NONE.
        if (image != null) {
            AsyncImage(
                model = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The scrim darkens from 0.52 to 0.78 black (dark mode) or washes from 0.58 to 0.84
            // white (light mode), top to bottom, so whatever is drawn above stays legible over any
            // photo.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            if (dark) {
                                listOf(
                                    Color.Black.copy(alpha = 0.52f),
                                    Color.Black.copy(alpha = 0.78f)
                                )
                            } else {
                                listOf(
                                    Color.White.copy(alpha = 0.58f),
                                    Color.White.copy(alpha = 0.84f)
                                )
                            }
                        )
                    )
            )
            if (overlayPattern && pattern != SkinPattern.NONE) {
                Canvas(Modifier.fillMaxSize()) {
                    // Example in dark mode: boost 1.3 times strength 0.75 gives 0.975, so a base
                    // alpha of 0.30 becomes 0.2925, and the 0.14 cap then trims it to 0.14.
                    drawPattern(
                        pattern = pattern,
                        accent = scheme.primary,
                        accent2 = scheme.primaryContainer,
                        dark = dark,
                        strength = 0.75f,
                        maxAlpha = if (dark) 0.14f else 0.09f
                    )
                }
            }
        } else {
            Canvas(Modifier.fillMaxSize()) {
                // Strength keeps its default of 1, so only the boost and the higher 0.26 or 0.18
                // cap limit the pattern here.
                drawPattern(
                    pattern = pattern,
                    accent = scheme.primary,
                    accent2 = scheme.primaryContainer,
                    dark = dark,
                    maxAlpha = if (dark) 0.26f else 0.18f
                )
            }
        }
        // The closing tint uses stops of 0.30, 0.14 and 0.34, so it is lighter in the middle than
        // at the edges, and it is applied whether or not an image is shown.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            scheme.background.copy(alpha = 0.30f),
                            scheme.background.copy(alpha = 0.14f),
                            scheme.background.copy(alpha = 0.34f)
                        )
                    )
                )
        )
    }
}

/**
 * Same layering as SkinBackdrop, but with a heavier scrim, a weaker overlay and a final tint whose
 * strength depends on whether an image is present.
 */
@Composable
fun AppWallpaper(
    pattern: SkinPattern,
    modifier: Modifier = Modifier,
    image: File? = null,
    overlayPattern: Boolean = true
) {
    val scheme = MaterialTheme.colorScheme
    val dark = isSystemInDarkTheme()
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(scheme.background),
        contentAlignment = Alignment.TopStart
    ) {
        if (image != null) {
            AsyncImage(
                model = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            if (dark) {
                                listOf(
                                    Color.Black.copy(alpha = 0.62f),
                                    Color.Black.copy(alpha = 0.82f)
                                )
                            } else {
                                listOf(
                                    Color.White.copy(alpha = 0.74f),
                                    Color.White.copy(alpha = 0.88f)
                                )
                            }
                        )
                    )
            )
            // Example in light mode: strength 0.7 with boost 1.0 turns a base of 0.34 into 0.238,
            // which the 0.06 cap cuts to 0.06.
            if (overlayPattern && pattern != SkinPattern.NONE) {
                Canvas(Modifier.fillMaxSize()) {
                    drawPattern(
                        pattern = pattern,
                        accent = scheme.primary,
                        accent2 = scheme.primaryContainer,
                        dark = dark,
                        strength = 0.7f,
                        maxAlpha = if (dark) 0.10f else 0.06f
                    )
                }
            }
        } else {
            Canvas(Modifier.fillMaxSize()) {
                drawPattern(
                    pattern = pattern,
                    accent = scheme.primary,
                    accent2 = scheme.primaryContainer,
                    dark = dark,
                    maxAlpha = if (dark) 0.22f else 0.14f
                )
            }
        }
        // Lighter top and bottom tint, stronger when a custom image is shown
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            scheme.background.copy(alpha = if (image != null) 0.15f else 0.05f),
                            Color.Transparent,
                            scheme.background.copy(alpha = if (image != null) 0.25f else 0.10f)
                        )
                    )
                )
        )
    }
}

/**
 * The Box has no fillMaxSize, so its size comes only from the caller's modifier; compact mode
 * thins out the shapes, and the 0.55 cap lets the pattern show strongly at preview size.
 */
@Composable
fun PatternSwatch(pattern: SkinPattern, modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    val dark = isSystemInDarkTheme()
    Box(
        modifier = modifier.background(scheme.background),
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(Modifier.fillMaxSize()) {
            drawPattern(pattern, scheme.primary, scheme.primaryContainer, dark, compact = true, maxAlpha = 0.55f)
        }
    }
}

/**
 * All geometry is derived from the DrawScope size, so the same pattern scales to any canvas; for
 * NONE nothing is drawn at all, not even the closing top fade.
 */
private fun DrawScope.drawPattern(
    pattern: SkinPattern,
    accent: Color,
    accent2: Color,
    dark: Boolean,
    compact: Boolean = false,
    strength: Float = 1f,
    maxAlpha: Float = 0.22f
) {
    if (pattern == SkinPattern.NONE) return
    val w = size.width
    val h = size.height
    // Dark mode multiplies every base alpha by 1.3 before the cap: with strength 1, a base of 0.20
    // becomes 0.26, which the default 0.22 cap then lowers to 0.22.
    val boost = if (dark) 1.3f else 1.0f
    // Scales a base alpha by theme boost and strength, capped at maxAlpha
    fun alphaOf(base: Float) = (base * (boost * strength)).coerceIn(0f, maxAlpha)

    when (pattern) {
        // This branch keeps the when exhaustive over SkinPattern; the early return above means it
        // is never reached.
        SkinPattern.NONE -> Unit
        SkinPattern.SOLID -> {
            // The whole canvas fades from accent to transparent going down, and the closing rect
            // adds a second fade over the top 45%.
            drawRect(Brush.verticalGradient(listOf(accent.copy(alpha = alphaOf(0.10f)), Color.Transparent)))
        }
        // Each blob's gradient shares its circle's center and radius, so the color reaches
        // transparent exactly at the circle's edge; all radii scale with width only.
        SkinPattern.MESH -> {
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(accent.copy(alpha = alphaOf(0.30f)), Color.Transparent),
                    center = Offset(w * 0.18f, h * 0.10f),
                    radius = w * 0.85f
                ),
                radius = w * 0.85f,
                center = Offset(w * 0.18f, h * 0.10f)
            )
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(accent2.copy(alpha = alphaOf(0.50f)), Color.Transparent),
                    center = Offset(w * 0.92f, h * 0.30f),
                    radius = w * 0.75f
                ),
                radius = w * 0.75f,
                center = Offset(w * 0.92f, h * 0.30f)
            )
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(accent.copy(alpha = alphaOf(0.18f)), Color.Transparent),
                    center = Offset(w * 0.55f, h * 0.85f),
                    radius = w * 1.0f
                ),
                radius = w * 1.0f,
                center = Offset(w * 0.55f, h * 0.85f)
            )
        }
        SkinPattern.WAVES -> {
            // Bands are spaced evenly: with 9 bands, baseY starts at 0.06h and steps by 0.1h,
            // reaching 0.86h for the last band.
            val bands = if (compact) 5 else 9
            for (i in 0 until bands) {
                val phase = i * 0.9f
                // Amplitude cycles through three sizes by index: 0.022h, 0.026h, then 0.030h.
                val amp = h * (0.022f + (i % 3) * 0.004f)
                // Alpha falls by 0.028 per band from 0.34, with a floor of 0.06 before the cap;
                // band 8 gets 0.116.
                val alpha = alphaOf((0.34f - i * 0.028f).coerceAtLeast(0.06f))
                val baseY = h * (0.06f + i * (0.90f / bands))
                val path = Path()
                var x = 0f
                // The wave is sampled every 4 px, so the last point is the largest multiple of 4
                // not above w and can stop short of the right edge.
                while (x <= w) {
                    // The 3.2π factor fits 1.6 sine periods across the width, and phase shifts
                    // each band by 0.9 radians more than the one before.
                    val y = baseY + sin((x / w) * 3.2f * PI.toFloat() + phase) * amp
                    if (x == 0f) path.moveTo(x, y) else path.lineTo(x, y)
                    x += 4f
                }
                drawPath(path, accent.copy(alpha = alpha), style = Stroke(width = if (compact) 1.2f else 2.2f))
            }
        }
        SkinPattern.DOTS -> {
            // Dot radius is 9.5% of the gap, so dots shrink together with the spacing in compact
            // mode.
            val gap = if (compact) 5.dp.toPx() else 34.dp.toPx()
            val r = gap * 0.095f
            val alpha = alphaOf(0.34f)
            var y = gap * 0.6f
            var row = 0
            while (y < h) {
                // Odd rows are shifted by half a gap and rows are 0.86 gaps apart, which gives a
                // staggered, nearly hexagonal layout.
                var x = if (row % 2 == 0) gap * 0.5f else gap
                while (x < w) {
                    drawCircle(accent.copy(alpha = alpha), radius = r, center = Offset(x, y))
                    x += gap
                }
                y += gap * 0.86f
                row++
            }
        }
        SkinPattern.GRID -> {
            val gap = if (compact) 6.dp.toPx() else 34.dp.toPx()
            val alpha = alphaOf(0.20f)
            var x = 0f
            while (x < w) {
                drawLine(accent.copy(alpha = alpha), Offset(x, 0f), Offset(x, h), strokeWidth = 1.2f)
                x += gap
            }
            var y = 0f
            while (y < h) {
                drawLine(accent.copy(alpha = alpha), Offset(0f, y), Offset(w, y), strokeWidth = 1.2f)
                y += gap
            }
            // countIndex is not reset per row, so every third intersection in reading order gets a
            // dot. With 10 columns, row 0 gets dots at columns 0, 3, 6 and 9, and row 1 starts at
            // index 10, so its dots fall at columns 2, 5 and 8.
            var countIndex = 0
            var cy = 0f
            while (cy < h) {
                var cx = 0f
                while (cx < w) {
                    if (countIndex % 3 == 0) {
                        // The base of 0.42 is above the lines' 0.20, so the dots stand out unless
                        // both values hit the cap.
                        drawCircle(accent.copy(alpha = alphaOf(0.42f)), radius = 1.8f, center = Offset(cx, cy))
                    }
                    cx += gap
                    countIndex++
                }
                cy += gap
            }
        }
        // Rings start at 0.12w and grow by 0.035w while below 0.95w, which gives 24 rings with
        // every fourth drawn thicker. The alpha for ring 23 is 0.162, so the 0.04 floor is not
        // reached.
        SkinPattern.VINYL -> {
            val center = Offset(w * 0.5f, h * 0.27f)
            val maxR = w * 0.95f
            var r = w * 0.12f
            var ring = 0
            while (r < maxR) {
                val alpha = alphaOf((0.30f - ring * 0.006f).coerceAtLeast(0.04f))
                drawCircle(
                    accent.copy(alpha = alpha),
                    radius = r,
                    center = center,
                    style = Stroke(width = if (ring % 4 == 0) 2.4f else 1.1f)
                )
                r += w * 0.035f
                ring++
            }
            // A soft accent2 glow fills the inner half-width around the ring center.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(accent2.copy(alpha = alphaOf(0.55f)), Color.Transparent),
                    center = center,
                    radius = w * 0.5f
                ),
                radius = w * 0.5f,
                center = center
            )
        }
        SkinPattern.STARS -> {
            // Fixed seed keeps the star layout stable across redraws
            val rng = Random(20261017)
            // Stars are placed only in the top 85% of the height; their radius spans 0.6 to 2.2
            // dp, scaled by 0.7 in compact mode.
            val count = if (compact) 40 else 220
            val step = 1.dp.toPx()
            // Each iteration draws x, y, radius and alpha from the generator in that order, so
            // reordering these calls changes the whole layout.
            repeat(count) {
                val x = rng.nextFloat() * w
                val y = rng.nextFloat() * h * 0.85f
                val r = step * (0.6f + rng.nextFloat() * 1.6f) * (if (compact) 0.7f else 1f)
                drawCircle(
                    accent.copy(alpha = alphaOf(0.2f + rng.nextFloat() * 0.5f)),
                    radius = r,
                    center = Offset(x, y)
                )
            }
            // Three short diagonal strokes sit at (0.10w, 0.12h), (0.38w, 0.21h) and (0.66w,
            // 0.30h), each reaching 0.18w to the right and 0.05h down.
            repeat(3) { i ->
                val sx = w * (0.10f + i * 0.28f)
                val sy = h * (0.12f + i * 0.09f)
                drawLine(
                    accent.copy(alpha = alphaOf(0.35f)),
                    Offset(sx, sy),
                    Offset(sx + w * 0.18f, sy + h * 0.05f),
                    strokeWidth = 1.6f
                )
            }
        }
    }
    // Every pattern other than NONE ends with the same accent fade over the top 45% of the canvas,
    // capped like all other alphas.
    drawRect(Brush.verticalGradient(listOf(accent.copy(alpha = alphaOf(0.10f)), Color.Transparent)), size = Size(w, h * 0.45f))
}

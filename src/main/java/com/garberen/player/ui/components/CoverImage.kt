/*
 * Draws a clipped, lightly tinted box with a centred note icon and, when a file is given, an image
 * loaded by Coil stacked over it. Callers set the box size through the modifier and the corner and
 * icon sizes through parameters.
 */
package com.garberen.player.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File

/** 封面：本地封面文件用 Coil 画；没有文件（或还在加载）时露出底下的音符占位。 */
@Composable
fun CoverImage(
    file: File?,
    modifier: Modifier = Modifier,
    corner: Dp = 8.dp,
    iconSize: Dp = 24.dp,
) {
    // Clipping comes before the background, so the tint and the cropped image both stay inside the
    // rounded corners. The tint is the primary colour at 12% alpha.
    Box(
        modifier.clip(RoundedCornerShape(corner)).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Rounded.MusicNote, null, Modifier.size(iconSize), tint = MaterialTheme.colorScheme.primary)
        if (file != null) {
            // This comes after the icon in the Box, so it draws on top. fillMaxSize with Crop
            // makes the image cover the whole box and cuts off whatever spills over.
            AsyncImage(model = file, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

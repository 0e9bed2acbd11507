package com.garberen.player.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garberen.player.ui.components.CoverImage
import java.io.File

/** The small cover at the start of a group detail row. */
@Composable
internal fun GroupDetailRowCover(cover: File) {
    CoverImage(cover, Modifier.size(40.dp), corner = 8.dp, iconSize = 16.dp)
}

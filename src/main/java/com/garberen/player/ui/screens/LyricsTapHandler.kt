/*
 * Pointer handler for the lyrics view: a tap sets showLyrics to true, and a long press sets
 * showCover to true only when the cover state holds a file, with no immersive-mode condition.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import java.io.File

internal class LyricsTapHandler(
    private val cover: State<File?>,
    private val showCover: MutableState<Boolean>,
    private val showLyrics: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress = {
                if (cover.value != null) showCover.value = true
            },
            onTap = { showLyrics.value = true },
        )
    }
}

/*
 * Pointer handler for the cover area: a tap sets the lyrics flag, and a long press sets the
 * full-cover flag, but only in immersive mode.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import java.io.File

internal class CoverTapHandler(
    private val immersive: Boolean,
    private val cover: State<File?>,
    private val showCover: MutableState<Boolean>,
    private val showLyrics: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress = {
                if (immersive) {
                    // The cover state is read when the press happens, so a cover loaded after
                    // construction still counts; with no cover, the press does nothing.
                    if (cover.value != null) showCover.value = true
                }
            },
            onTap = { showLyrics.value = true },
        )
    }
}

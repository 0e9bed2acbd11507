/*
 * Pointer handler for a cover preview that undoes zoom and pan on a double tap, writing into scale
 * and offset state that the caller owns.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CoverPreviewTapHandler(
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onDoubleTap is supplied, so single taps and long presses change no state here.
        detectTapGestures(
            onDoubleTap = {
                scale.floatValue = 1f
                offset.value = Offset.Zero
            },
        )
    }
}

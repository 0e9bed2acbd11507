/*
 * Updates a shared clock state with the current time once a second until its coroutine is
 * cancelled.
 */
package com.garberen.player.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun tickRoomCardNow(nowMs: MutableState<Long>) {
    while (true) {
        nowMs.value = System.currentTimeMillis()
        delay(1000)
    }
}

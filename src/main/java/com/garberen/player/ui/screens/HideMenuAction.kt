/*
 * Closes a menu as a no-argument callback by setting its shared visibility state to false.
 */
package com.garberen.player.ui.screens

import androidx.compose.runtime.MutableState

internal class HideMenuAction(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menu.value = false
    }
}

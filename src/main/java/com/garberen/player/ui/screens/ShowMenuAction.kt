/*
 * Opens a menu by setting its shared visibility state to true; HideMenuAction resets it.
 */
package com.garberen.player.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowMenuAction(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menu.value = true
    }
}

/*
 * Adapts a MainViewModel into a (String) -> Unit that passes each string to setSyncToken.
 */
package com.garberen.player.ui.screens

import com.garberen.player.ui.MainViewModel

// MainViewModel::setSyncToken 的函数引用
internal class SyncTokenSetter(private val vm: MainViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        vm.setSyncToken(p1)
    }
}

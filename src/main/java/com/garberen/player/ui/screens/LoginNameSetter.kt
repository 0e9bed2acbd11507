package com.garberen.player.ui.screens

import com.garberen.player.ui.MainViewModel

// MainViewModel::setLoginName 的函数引用
internal class LoginNameSetter(private val vm: MainViewModel) : (String) -> Unit {
    /**
     * Forwards to the vm given in the constructor.
     */
    override fun invoke(p1: String) {
        vm.setLoginName(p1)
    }
}

package com.garberen.player.ui.screens

import com.garberen.player.ui.MainViewModel

// MainViewModel::setLoginName 的函数引用
private class LoginNameSetter(vm: MainViewModel) : kotlin.jvm.functions.Function1<String, kotlin.Unit>,
    kotlin.jvm.internal.FunctionReferenceImpl(1, vm, MainViewModel::class.java, "setLoginName", "setLoginName(Ljava/lang/String;)V", 0) {
    /**
     * Forwards to the vm bound as receiver in the constructor, so the cast always holds.
     */
    override fun invoke(p1: String) {
        (this.receiver as MainViewModel).setLoginName(p1)
    }
}

package com.garberen.player.ui.screens

import com.garberen.player.ui.MainViewModel

// MainViewModel::setSyncToken 的函数引用
private class SyncTokenSetter(vm: MainViewModel) : kotlin.jvm.functions.Function1<String, kotlin.Unit>,
    kotlin.jvm.internal.FunctionReferenceImpl(1, vm, MainViewModel::class.java, "setSyncToken", "setSyncToken(Ljava/lang/String;)V", 0) {
    /**
     * The receiver is the constructor's vm, and the string goes to setSyncToken unchanged.
     */
    override fun invoke(p1: String) {
        (this.receiver as MainViewModel).setSyncToken(p1)
    }
}

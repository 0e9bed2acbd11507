package com.garberen.player.ui.screens

import com.garberen.player.ui.MainViewModel

// MainViewModel::setSyncUrl 的函数引用
private class SyncUrlSetter(vm: MainViewModel) : kotlin.jvm.functions.Function1<String, kotlin.Unit>,
    kotlin.jvm.internal.FunctionReferenceImpl(1, vm, MainViewModel::class.java, "setSyncUrl", "setSyncUrl(Ljava/lang/String;)V", 0) {
    /**
     * Casts back the vm bound in the constructor, so the receiver is always that MainViewModel.
     */
    override fun invoke(p1: String) {
        (this.receiver as MainViewModel).setSyncUrl(p1)
    }
}

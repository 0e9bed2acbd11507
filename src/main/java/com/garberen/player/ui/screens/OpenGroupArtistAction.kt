/*
 * Callback taking an artist name and opening that artist in the source of the GroupDetail it
 * holds.
 */
package com.garberen.player.ui.screens

import com.garberen.player.data.model.GroupDetail
import com.garberen.player.ui.MainViewModel

internal class OpenGroupArtistAction(private val vm: MainViewModel, private val data: GroupDetail): (String) -> Unit {
    override fun invoke(name: String) {
        vm.openArtist(name, data.source)
    }
}

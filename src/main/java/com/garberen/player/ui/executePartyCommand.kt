package com.garberen.player.ui

import com.garberen.player.data.party.PartyCommand
import com.garberen.player.player.PlayerClient
import kotlinx.coroutines.withContext

/** 执行一条狂欢会命令，执行后同步当前播放与队列。 */
internal suspend fun MainViewModel.executePartyCommand(cmd: PartyCommand) {
  when (cmd.action) {
    "play" -> {
      val c = PlayerClient.controller
      // Resume directly only when a controller exists and has left STATE_IDLE; otherwise fall back
      // to togglePlayPause.
      if (c != null && c.playbackState != androidx.media3.common.Player.STATE_IDLE) c.play()
      else togglePlayPause()
    }
    "pause" -> PlayerClient.controller?.pause()
    "seek" -> seekTo(cmd.value, true)
    "next" -> next()
    "prev" -> previous()
    "playIndex" -> playQueueIndex(cmd.value.toInt())
    "playNext" -> cmd.track?.let { insertNext(it) }
  }
  // Publishes after every command, including an action that matches no branch. The sends run on
  // partyIo, in order with the view model's other party sends and off the main thread.
  withContext(partyIo) { party.publishNow(); party.publishQueue() }
}

package com.garberen.player.ui

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.garberen.player.data.model.PlayMode
import com.garberen.player.data.party.PartyRole
import com.garberen.player.player.PlayerClient

/**
 * Builds the view model's player listener. MainViewModel calls this once and keeps the result in
 * playerListener, so the same instance can be added and removed again.
 */
internal fun MainViewModel.createPlayerListener(): Player.Listener = object : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
      // The advancing flag keeps a nested STATE_ENDED from advancing a second time while next() or
      // replayCurrent() runs.
      if (playbackState == Player.STATE_ENDED && !advancing) {
        advancing = true
        try {
          // 狂欢会宾客端不在本地自动切到下一首
          if (party.role.value == PartyRole.GUEST) return
          val t = _current.value
          if (_playMode.value == PlayMode.LOOP_ONE && t != null) replayCurrent(t) else next()
        } finally {
          // try/finally 确保异常也释放锁
          advancing = false
        }
      }
    }

    /**
     * 播放出错 → 自动重连，从断点续播。
     */
    override fun onPlayerError(error: PlaybackException) {
      val t = _current.value
      if (t == null) {
        _toast.value = "播放失败：${error.errorCodeName}"
        return
      }
      // A failing or missing controller, or a negative position, gives 0.
      val pos = (runCatching { PlayerClient.controller?.currentPosition }.getOrNull() ?: 0L).coerceAtLeast(0L)
      // A position of 0 falls back to _position, e.g. controller 0 and _position 42000 resumes at
      // 42000.
      val resumeAt = if (pos > 0) pos else _position.value.coerceAtLeast(0L)
      reconnect(t, resumeAt, error)
    }
}

/*
 * Waits, then retries the current track from resumeAt.
 */
package com.garberen.player.ui

import androidx.media3.common.PlaybackException
import com.garberen.player.data.model.Track
import com.garberen.player.player.httpCodeOf
import kotlinx.coroutines.delay

/** 重连前的退避等待（第一次快一点，之后逐次放慢），并再校验用户是否已切走。 */
internal suspend fun MainViewModel.reconnectAfterDelay(
  attempt: Int, track: Track, error: PlaybackException, resumeAt: Long,
) {
  // Attempt 1 waits 400 ms, attempt 2 1800 ms, attempt 7 onward caps at 6000.
  val backoff = if (attempt == 1) 400L else (attempt * 900L).coerceAtMost(6000L)
  delay(backoff)
  // 期间用户可能已切歌/停止；只对"仍是当前歌"生效
  if (_current.value?.key != track.key) return
  val code = httpCodeOf(error)
  // Only these HTTP codes set urlExpiry; no code passes false.
  val urlExpiry = code != null && code in listOf(403, 400, 404, 410, 416)
  prepareAndPlay(track, resumeAt, urlExpiry)
}

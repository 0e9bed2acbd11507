/*
 * Runs background playback: onCreate builds one ExoPlayer that reads through the app cache's data
 * source factory with a retrying load policy and wraps it in the MediaSession that controllers get
 * from onGetSession. A listener ties a Wi-Fi lock to the player's playing state. Removing the task
 * stops the service only when the queue is empty, and onDestroy drops the lock before releasing
 * player and session. httpCodeOf finds the HTTP status that the retry policy uses to refuse
 * retries.
 */
package com.garberen.player.player

import android.content.Context
import android.content.Intent
import android.app.PendingIntent
import android.net.wifi.WifiManager

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import com.garberen.player.App
import com.garberen.player.MainActivity

/**
 * 后台播放服务：持有 ExoPlayer 与 MediaSession，支持锁屏/通知栏/蓝牙媒体控制。
 *
 * 弱网稳定性：播放源由 App 的缓存数据源驱动（边播边缓存），
 * 并用 [ResilientLoadPolicy] 以指数退避重试加载错误。
 * 仅在播放时持有一把 [WifiManager.WifiLock]，暂停即释放。
 */
class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null
    /**
     * Non-null only while a lock was created for playback; updateWifiLock is its only writer.
     */
    private var wifiLock: WifiManager.WifiLock? = null

    override fun onCreate() {
        super.onCreate()
        // Assumes the application object is App; any other class fails the cast here.
        val cache = (application as App).cache
        val player = ExoPlayer.Builder(this)
            // 缓存数据源 + 可恢复的加载重试策略；不由播放器处理音频焦点，拔耳机即停
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(cache.dataSourceFactory)
                    .setLoadErrorHandlingPolicy(ResilientLoadPolicy()),
            )
            .setAudioAttributes(
                AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).setUsage(C.USAGE_MEDIA).build(),
                false,
            )
            .setHandleAudioBecomingNoisy(true)
            // 播放期间持有 CPU 与 Wi-Fi 唤醒锁，锁屏后继续缓冲网络音源
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        player.addListener(object : Player.Listener {
            // isPlaying is false while paused, ended or rebuffering, so each of those releases the
            // lock and the next start of playback acquires a new one.
            override fun onIsPlayingChanged(isPlaying: Boolean) = updateWifiLock(isPlaying)
        })
        // Tapping the session's notification or controls opens MainActivity; Android 12 and later
        // require a mutability flag on PendingIntents.
        val openApp = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        session = MediaSession.Builder(this, player).setSessionActivity(openApp).build()
    }

    /** 播放期间持锁防 Wi-Fi 睡眠掉线（弱网/锁屏常见），暂停即释放。 */
    @Suppress("DEPRECATION")
    private fun updateWifiLock(hold: Boolean) {
        if (!hold) {
            // The field is cleared even if release throws, so the next acquire always starts from
            // a fresh lock.
            runCatching { if (wifiLock?.isHeld == true) wifiLock?.release() }
            wifiLock = null
            return
        }
        // Returning here keeps repeated play events from stacking a second lock.
        if (wifiLock?.isHeld == true) return
        val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return
        @Suppress("DEPRECATION")
        val lock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "GarbeRen:playback")
        // If acquire throws, the lock is still stored; the release path checks isHeld first, so it
        // is not released twice.
        runCatching { lock.acquire() }
        wifiLock = lock
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    /** 主界面被移除时：播放列表为空则停止服务，否则保持服务。 */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // A null session or an empty queue both mean nothing to resume, so the service stops.
        val p = session?.player
        // Keeps the service alive after the task is swiped away only while items are queued. No call to
        // MediaSessionService.onTaskRemoved: it stops the service whenever nothing is playing.
        if (p == null || p.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        updateWifiLock(false)
        session?.run { player.release(); release() }
        // Cleared so onGetSession returns null rather than a released session.
        session = null
        super.onDestroy()
    }

    /**
     * 加载错误策略：4xx（408 / 429 除外）不重试直接报错；其余指数退避重试（0.8s→1.6s→3.2s→…封顶 15s）。
     */
    private class ResilientLoadPolicy(private val minimumRetries: Int = 6) : DefaultLoadErrorHandlingPolicy(minimumRetries) {
        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            val code = httpCodeOf(loadErrorInfo.exception)
            // Returning TIME_UNSET marks the error as not retryable; 408 and 429 are kept
            // retryable alongside all non-4xx errors and errors with no HTTP status.
            if (code != null && code in 400..499 && code != 408 && code != 429) return C.TIME_UNSET
            // errorCount is clamped to 1..8, so the delays are 800, 1600, 3200, 6400 and 12800 ms,
            // then 25600 ms capped to 15000 from the sixth error on.
            return (800L * (1L shl (loadErrorInfo.errorCount.coerceIn(1, 8) - 1))).coerceAtMost(15_000L)
        }
    }
}

/** HTTP status behind a load or playback error, or null. */
internal fun httpCodeOf(throwable: Throwable?): Int? {
    var current = throwable
    var depth = 0
    // The depth limit of 8 bounds the walk over long or looping cause chains; the outermost
    // matching exception wins.
    while (current != null && depth < 8) {
        if (current is HttpDataSource.InvalidResponseCodeException) return current.responseCode
        current = current.cause
        depth++
    }
    return null
}

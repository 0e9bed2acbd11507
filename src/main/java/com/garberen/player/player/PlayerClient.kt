package com.garberen.player.player

import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

// Singleton wrapper around the MediaController / SessionToken connection
// to PlaybackService.
object PlayerClient {
    private var future: ListenableFuture<MediaController>? = null
    private var _controller: MediaController? = null

    /** Currently attached controller; null unless a connected controller is available. */
    val controller: MediaController?
        get() = _controller?.takeIf { it.isConnected }

    /** True once [connect] has produced a controller; false after [reset]. */
    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready

    fun connect(context: Context) {
        val appContext = context.applicationContext
        if (_controller?.isConnected == true) return
        // A connect is already in flight; don't stack another one on top.
        if (future != null && !_ready.value) return
        val token = SessionToken(
            appContext,
            ComponentName(appContext, PlaybackService::class.java)
        )
        val newFuture: ListenableFuture<MediaController> = MediaController.Builder(appContext, token)
            .setListener(object : MediaController.Listener {
                override fun onDisconnected(controller: MediaController) {
                    // Clearing state here lets the next connect() build a new controller instead
                    // of returning early.
                    reset()
                }
            })
            .buildAsync()
        future = newFuture
        // The listener runs on the main executor, so the controller and ready state are only
        // written from the main thread.
        newFuture.addListener(
            {
                // A reset or a newer connect replaced this future: its result no longer counts.
                if (future !== newFuture) return@addListener
                // get() throws if the build failed or was cancelled; that becomes null and leaves
                // ready false, with nothing in flight, so the next connect() tries again.
                val mc = runCatching { newFuture.get() }.getOrNull()
                if (mc == null) future = null
                _controller = mc
                _ready.value = (mc != null)
            },
            ContextCompat.getMainExecutor(appContext)
        )
    }

    /** Drop the current session. */
    fun reset() {
        val oldFuture = future
        // Cleared before release so an in-flight check in connect() no longer blocks a new
        // attempt.
        future = null
        _controller = null
        _ready.value = false
        // Releasing the future also releases the controller it builds.
        oldFuture?.let { f ->
            runCatching { MediaController.releaseFuture(f) }
        }
    }

    suspend fun await(context: Context, timeoutMs: Long = 8_000L): MediaController? {
        controller?.let { return it }
        connect(context.applicationContext)
        withTimeoutOrNull(timeoutMs) {
            ready.first { it }
        }
        // Null when the timeout expires or the connection failed.
        return controller
    }
}

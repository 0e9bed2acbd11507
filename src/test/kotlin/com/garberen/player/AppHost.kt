package com.garberen.player

import android.content.ComponentName
import android.content.Intent
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garberen.player.data.prefs.AppPrefs
import com.garberen.player.player.PlaybackService
import com.garberen.player.player.PlayerClient
import com.garberen.player.ui.MainViewModel
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/** The stand-in servers of stubs/, started once per test JVM on a free loopback port. */
object Stubs {
    val base: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/StubServer.java", "$port").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val out = process.inputStream.bufferedReader()
        while (out.readLine()?.startsWith("stubs listening") == false) Unit
        thread(isDaemon = true) { out.forEachLine { } }
        "http://127.0.0.1:$port"
    }
}

/**
 * What the Android system does for the app under Robolectric: points the settings at the stand-ins,
 * creates PlaybackService and hands its binder to bindService, then launches MainActivity.
 */
class AppHost {
    val app: App = ApplicationProvider.getApplicationContext()
    val prefs = AppPrefs(app)
    private var service: ServiceController<PlaybackService>? = null

    /**
     * Two things outlive a test in this JVM: AppDatabase's instance (emptied here, so each test starts
     * with no data) and AndroidViewModelFactory's, which would build this test's view model on the first test's App.
     */
    init {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        thread { app.repo.db.clearAllTables() }.join()
    }

    /** The activity of the last [launch] or [relaunch]; [close] closes it. */
    var scenario: ActivityScenario<MainActivity>? = null
        private set

    /** Starts the app on the stand-ins; the update check is done unless [settings] sets lastUpdateCheck back. */
    fun launch(settings: AppPrefs.() -> Unit = {}): ActivityScenario<MainActivity> {
        prefs.apiBaseUrl = "${Stubs.base}/api.php"
        prefs.updateBaseUrl = "${Stubs.base}/update/"
        prefs.lastUpdateCheck = System.currentTimeMillis()
        prefs.settings()
        bindService()
        return relaunch()
    }

    /** Creates PlaybackService and hands its binder to bindService, as the system does. */
    fun bindService(): PlaybackService {
        val controller = Robolectric.buildService(PlaybackService::class.java).create()
        val name = ComponentName(app, PlaybackService::class.java)
        val binder = controller.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name))
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder)
        service = controller
        return controller.get()
    }

    /** Launches MainActivity (again, after a close: the app restarted). */
    fun relaunch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it; settle() }

    /** Runs the main looper while real time passes, until [done] or [ms] run out. */
    fun settle(ms: Long = 1_500, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** Runs the app's clock ahead [step] ms at a time, [pause] ms apart; RealTimeAudioTrack plays at that clock's pace. */
    fun fastForward(ms: Long, step: Long = 100, pause: Long = 20, done: () -> Boolean): Boolean {
        repeat((ms / step).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step))
            Thread.sleep(pause)
            if (done()) return true
        }
        return done()
    }

    /** Closing the activity clears its view model, so nothing of this test plays on into the next. */
    fun close() {
        scenario?.close()
        PlayerClient.reset()
        service?.destroy()
    }
}

/** The activity's MainViewModel, the one its screens use. */
fun ActivityScenario<MainActivity>.vm(): MainViewModel {
    lateinit var vm: MainViewModel
    onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
    return vm
}

/** Robolectric's AudioTrack plays a buffer the moment it is written; this one plays it at the clock's pace. */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var playAt = Long.MAX_VALUE

    @Implementation override fun play() {
        super.play()
        playAt = SystemClock.uptimeMillis()
    }

    @Implementation override fun flush() {
        super.flush()
        playAt = SystemClock.uptimeMillis()
    }

    @Implementation override fun getPlaybackHeadPosition(): Int =
        minOf(super.getPlaybackHeadPosition().toLong(), maxOf(0L, SystemClock.uptimeMillis() - playAt) * track.sampleRate / 1000).toInt()
}

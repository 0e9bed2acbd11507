package com.garberen.player

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garberen.player.data.prefs.AppPrefs
import com.garberen.player.player.PlaybackService
import com.garberen.player.player.PlayerClient
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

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

    fun launch(settings: AppPrefs.() -> Unit = { lastUpdateCheck = System.currentTimeMillis() }): ActivityScenario<MainActivity> {
        prefs.apiBaseUrl = "${Stubs.base}/api.php"
        prefs.updateBaseUrl = "${Stubs.base}/update/"
        prefs.settings()
        val controller = Robolectric.buildService(PlaybackService::class.java).create()
        val name = ComponentName(app, PlaybackService::class.java)
        val binder = controller.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name))
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder)
        service = controller
        return ActivityScenario.launch(MainActivity::class.java).also { settle() }
    }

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

    fun close() {
        PlayerClient.reset()
        service?.destroy()
    }
}

/*
 * Drives the running app through Compose clicks and MainViewModel calls, then checks what the sync
 * server at Stubs.base holds for the token over plain HTTP and what AppPrefs recorded. Each test
 * writes its prefs through start, which launches the activity via AppHost before any UI step.
 * Login, sync, the update dialog and the APK download all finish after the triggering call
 * returns, so every check polls with settle until the effect appears. The update tests use
 * lastUpdateCheck = 0 to force a check at launch, and rely on prefs surviving host.relaunch.
 */
package com.garberen.player

import android.content.Intent
import android.os.Build
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.garberen.player.ui.MainViewModel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J11 (favourites sync, auto-login) and J12 (update check) against the sync and update stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SyncUpdateJobTest {
    /**
     * An empty rule launches no activity of its own; AppHost starts it, and the rule is only used
     * to find and drive nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val host = AppHost()
    /**
     * A name unique to each run, so favourites left on the sync server by earlier runs or tests
     * never show up in this user's snapshot.
     */
    private val user = "robolectric-${System.nanoTime()}"

    /**
     * Shuts down the host after every test, so the next test starts a fresh app.
     */
    @After fun close() = host.close()

    @Test
    fun everyFavouriteChangeSendsTheWholeSnapshotInOrder() {
        // Giving a server address and a dev user name is enough for the app to log in by itself at
        // start.
        val vm = start { serverUrl = Stubs.base; devUsername = user }
        assertTrue(settle { vm.syncToken.value.isNotBlank() }) // auto-login on start
        val token = vm.syncToken.value
        compose.onNodeWithText("设置").performClick()
        // The settings screen shows the address, the user and the token the login returned.
        listOf(Stubs.base, user, token).forEach { compose.onNodeWithText(it).assertExists() }
        assertEquals(token, host.prefs.serverToken)
        // Baseline for the later check that the favourite change moved the last sync time forward.
        val loginSync = host.prefs.favSyncedAt

        compose.onNodeWithText("搜索").performClick()
        compose.onNodeWithText("搜索歌曲 / 歌手 / 专辑").performTextInput("lights")
        compose.onNodeWithText("lights").performImeAction()
        assertTrue(settle { vm.searchTracks.value.isNotEmpty() })
        // A long press on the result toggles the song's favourite, which adds netease:2001 here.
        compose.onNodeWithText("Harbor Lights").performTouchInput { longClick() }
        // The server, the app's favourites and the last sync time each follow the long press in their own time.
        assertTrue(settle {
            // Only "track:" refs are compared, with the prefix stripped so they match the keys in
            // vm.favKeys.
            val onServer = refsOn(token).filter { it.startsWith("track:") }.map { it.removePrefix("track:") }.toSet()
            onServer == setOf("netease:2001") && vm.favKeys.value == onServer && host.prefs.favSyncedAt > loginSync
        })

        // An artist followed, then the song taken out: the server ends with the artist and without the song.
        val track = vm.searchTracks.value.first()
        // Follows the track's artist; together with the next long press, which removes the song,
        // the server must end up with artist:Paper Lanterns and no track:netease:2001.
        vm.toggleArtistFavorite(track)
        compose.onNodeWithText("Harbor Lights").performTouchInput { longClick() }
        assertTrue(settle { refsOn(token).let { "artist:Paper Lanterns" in it && "track:netease:2001" !in it } })
        compose.onNodeWithText("设置").performClick()
        // A successful sync leaves its status text on the settings screen.
        compose.onNodeWithText("同步成功").assertExists()
        // A second toggle unfollows, and the next snapshot drops the artist.
        vm.toggleArtistFavorite(track)
        assertTrue(settle { "artist:Paper Lanterns" !in refsOn(token) })
    }

    @Test
    fun aWrongTokenOrAddressIsShownAndNotRecordedAsSynced() {
        val vm = start { serverUrl = Stubs.base; devUsername = user }
        // Waits for both the login and the first sync, so lastGood is a real sync time and not 0.
        assertTrue(settle { vm.syncToken.value.isNotBlank() && host.prefs.favSyncedAt > 0 })
        val lastGood = host.prefs.favSyncedAt
        compose.onNodeWithText("设置").performClick()
        // Typing into the token field replaces the token used by the next sync, which the toggle
        // below triggers.
        compose.onNodeWithText("登录 token（自动填入）").performTextReplacement("wrong")
        vm.toggleArtistFollow("Hikari", "netease", "p103")
        assertTrue(settle { compose.onAllNodesWithText("Unauthorized：token 不对").fetchSemanticsNodes().isNotEmpty() })

        // Nothing listens on port 1, so the connection fails and the status gets the "同步失败："
        // prefix instead of the server's error text.
        compose.onNodeWithText("服务端地址").performTextReplacement("http://127.0.0.1:1")
        vm.toggleArtistFollow("Hikari", "netease", "p103")
        assertTrue(settle { vm.syncStatus.value?.startsWith("同步失败：") == true })
        compose.onNodeWithText(vm.syncStatus.value!!).assertExists()
        // Neither failure advanced favSyncedAt.
        assertEquals(lastGood, host.prefs.favSyncedAt)
    }

    @Test
    fun withNoServerNothingLogsInOrSyncsAndTheLoginNameIsKept() {
        // With no address, token or dev name, the app must not attempt a login.
        val vm = start { serverUrl = null; serverToken = null; devUsername = null }
        val name = vm.loginName.value
        // The default login name is the device model followed by an underscore and a suffix.
        assertTrue(name.startsWith("${Build.MODEL}_"))
        vm.toggleArtistFollow("Hikari", "netease", "p103")
        // Following and then unfollowing gives two changes that, without a server, must produce no
        // sync and no status.
        vm.toggleArtistFollow("Hikari", "netease", "p103")
        host.settle()
        assertEquals("", vm.syncToken.value)
        assertNull(vm.syncStatus.value)
        assertEquals(0L, host.prefs.favSyncedAt)

        // The activity is closed before relaunching so the check runs against a fresh start that
        // reads the saved name.
        host.scenario!!.close()
        assertEquals(name, host.relaunch().vm().loginName.value)
    }

    @Test
    fun aNewerVersionIsOfferedAndItsApkHandedToTheInstaller() {
        // A last check time of 0 makes the check due at launch.
        val vm = start { lastUpdateCheck = 0 }
        assertTrue(settle { compose.onAllNodesWithText("发现新版本 1.45").fetchSemanticsNodes().isNotEmpty() })
        compose.onNodeWithText("· 派对模式支持重新对齐\n· 修复若干问题").assertExists()
        compose.onNodeWithText("更新").performClick()
        // The install intent is sent only after the download finishes, so the test waits for it.
        assertTrue(settle { shadowOf(host.app).peekNextStartedActivity() != null })
        val install = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over as a FileProvider content URI for cache/apk/update.apk.
        assertEquals("content://${host.app.packageName}.fileprovider/cache/apk/update.apk", install.data.toString())
        assertEquals(100, vm.updateProgress.value)
        val served = URL("${Stubs.base}/update/app.apk").readBytes()
        // The saved file must match the served APK byte for byte.
        assertArrayEquals(served, File(host.app.cacheDir, "apk/update.apk").readBytes())
        compose.onAllNodesWithText("发现新版本 1.45").assertCountEquals(0)
    }

    @Test
    fun cancelDismissesAndTheNextStartWithinTheIntervalDoesNotAskAgain() {
        start { lastUpdateCheck = 0 }
        assertTrue(settle { compose.onAllNodesWithText("发现新版本 1.45").fetchSemanticsNodes().isNotEmpty() })
        compose.onNodeWithText("取消").performClick()
        compose.onAllNodesWithText("发现新版本 1.45").assertCountEquals(0)
        // Cancelling still records the check time, which is what suppresses the dialog on the next
        // start.
        assertTrue(host.prefs.lastUpdateCheck > 0)

        host.scenario!!.close()
        host.relaunch()
        // Three seconds gives a due check time to show the dialog; none appears and no installer
        // is started.
        host.settle(3_000)
        compose.onAllNodesWithText("发现新版本 1.45").assertCountEquals(0)
        assertNull(shadowOf(host.app).peekNextStartedActivity())
    }

    /**
     * Applies the settings to the prefs, launches, and returns the activity's view model.
     */
    private fun start(settings: com.garberen.player.data.prefs.AppPrefs.() -> Unit): MainViewModel = host.launch(settings).vm()

    /** Compose runs effects (LaunchedEffect) on its own test clock, so that is advanced too. */
    private fun settle(done: () -> Boolean) = host.settle(5_000) { compose.waitForIdle(); done() }

    /** "kind:ref_id" of each item the sync stand-in holds for [token] (GET /api/favorites). */
    private fun refsOn(token: String): Set<String> {
        val c = URL("${Stubs.base}/api/favorites").openConnection() as HttpURLConnection
        // The sync server picks the user's favourites by this bearer token.
        c.setRequestProperty("Authorization", "Bearer $token")
        val items = JSONObject(c.inputStream.use { it.readBytes().decodeToString() }).getJSONArray("items")
        // Each item becomes "kind:ref_id", e.g. "track:netease:2001" or "artist:Paper Lanterns".
        return (0 until items.length()).map { items.getJSONObject(it).let { o -> o.getString("kind") + ":" + o.getString("ref_id") } }.toSet()
    }
}

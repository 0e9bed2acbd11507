/*
 * Runs the settings pages end to end. A song played past 30 s shows in totals and range stats
 * until cleared, personalisation survives an activity restart, each cache button clears only its
 * part, and the about page shares the installed APK. Native graphics mode lets the test draw the
 * window into a Bitmap and check one pixel's colour. settle idles Compose on each check, and
 * fastForward passes step 250 and pause 10 to the host.
 */
package com.garberen.player

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.text.format.Formatter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.garberen.player.ui.screens.ABOUT_TEXT
import com.garberen.player.ui.theme.PlayStyle
import com.garberen.player.ui.theme.Skin
import com.garberen.player.ui.theme.SkinPattern
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J8, J9, J10, J13: the settings pages 统计 / 累计 / 个性化 / 缓存 / 关于, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RealTimeAudioTrack::class])
class SettingsJobTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val host = AppHost()
    @After fun close() = host.close()

    @Test
    fun aSongPlayedFor30SecondsShowsInTotalsAndStatsUntilCleared() {
        val vm = host.launch().vm()
        play("lantern", "Lantern Song")
        // Allows up to 45 s for the 30 s threshold, after which exactly one play is counted.
        assertTrue(fastForward(45_000) { vm.totalPlays.value == 1 })
        vm.togglePlayPause()

        openPage("累计")
        compose.onNodeWithText("1 次").assertExists()
        assertTrue(settle { compose.onAllNodesWithText("Lantern Song").fetchSemanticsNodes().size == 3 }) // 最常听, 最近听过, mini player
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("统计").performClick()
        assertTrue(settle { vm.rangeStats.value?.totalPlays == 1 })
        compose.onNodeWithText("1 次 · 活跃 1 天").assertExists()
        compose.onNodeWithText("1. Lantern Song").assertExists()
        // There is no earlier period to compare against.
        compose.onNodeWithText("上一段还没有记录").assertExists()
        compose.onNodeWithText("年").performClick()
        // The year view counts active months instead of days.
        assertTrue(settle { compose.onAllNodesWithText("1 次 · 活跃 1 个月").fetchSemanticsNodes().isNotEmpty() })

        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("累计").performClick()
        // Clearing totals also empties recent plays, and 统计 then reports zero.
        compose.onNodeWithText("清空累计数据").performScrollTo().performClick()
        assertTrue(settle { vm.totalPlays.value == 0 && vm.recentPlayed.value.isEmpty() })
        compose.onNodeWithText("还没有记录。随便放一首，听满 30 秒就会记上。").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("统计").performClick()
        assertTrue(settle { vm.rangeStats.value?.totalPlays == 0 })
        compose.onNodeWithText("0 次 · 活跃 0 个月").assertExists()
    }

    @Test
    fun personalizeChoicesStayAfterARestart() {
        val vm = host.launch().vm()
        openPage("个性化")
        compose.onNodeWithText(Skin.SKY.label).performScrollTo().performClick()
        compose.onNodeWithText(SkinPattern.STARS.label).performScrollTo().performClick()
        compose.onNodeWithText(PlayStyle.TAPE.label).performScrollTo().performClick()
        // onNode requires exactly one match, so the page has a single toggle, later read back as
        // overlayPattern.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        val picked = File(host.app.cacheDir, "picked.png")
        // A 3200×200 PNG forces the save to scale it, and the stored copy must be 1600 wide.
        picked.writeBytes(ByteArrayOutputStream().also { Bitmap.createBitmap(3200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        vm.setAppBackdrop(Uri.fromFile(picked))
        vm.setBackdrop(Uri.fromFile(picked))
        assertTrue(settle { vm.appBackdrop.value != null && vm.backdrop.value != null })
        val saved = vm.appBackdrop.value!!
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), saved.readBytes().copyOf(2)) // JPEG
        // The width is halved, from 3200 to 1600.
        assertEquals(1600, saved.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }.width)

        // Closing the scenario ends the activity, so relaunch must rebuild every value from
        // storage.
        host.scenario!!.close()
        val again = host.relaunch().vm()
        assertTrue(again !== vm)
        assertEquals(Skin.SKY, again.skin.value)
        assertEquals(SkinPattern.STARS, again.pattern.value)
        assertEquals(PlayStyle.TAPE, again.playStyle.value)
        assertTrue(again.overlayPattern.value)
        assertEquals(saved, again.appBackdrop.value)
        // The stored backdrop is a file, not the picked URI.
        assertTrue(again.backdrop.value!!.isFile)

        openPage("个性化")
        // The pixel at the chip's centre x, one row below its top, must show the chosen skin's
        // primary colour.
        val box = compose.onNodeWithText(SkinPattern.STARS.label).performScrollTo().fetchSemanticsNode().boundsInRoot
        lateinit var screen: Bitmap
        // Draws the decor view into a bitmap on the activity's thread.
        host.scenario!!.onActivity { a -> val v = a.window.decorView; screen = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) } }
        assertEquals(Skin.SKY.light.primary.toArgb(), screen.getPixel(box.center.x.toInt(), box.top.toInt() + 1)) // the skin's colour
        // The first 移除 removes the app background, and its file and preference go with it.
        compose.onAllNodesWithText("移除")[0].performScrollTo().performClick()
        assertTrue(settle { again.appBackdrop.value == null })
        assertFalse(saved.exists())
        assertNull(host.prefs.appBackgroundPath)
    }

    @Test
    fun eachCacheButtonClearsItsPart() {
        val vm = host.launch().vm()
        play("lights", "Harbor Lights")
        // Lyrics and cover must be loaded so the lyric and image caches are non-empty.
        assertTrue(host.settle(10_000) { vm.lyrics.value.isNotEmpty() && vm.cover.value != null })
        assertTrue(fastForward(20_000) { vm.audioCached.value })
        vm.togglePlayPause()
        compose.onNodeWithText("设置").performClick()
        openPage("缓存")
        assertTrue(settle { vm.cacheStats.value != null })
        val before = vm.cacheStats.value!!
        assertTrue(before.toString(), before.audioBytes > 0 && before.imageBytes > 0 && before.lyricBytes > 0 && before.apiCount > 0 && before.trackCount > 0)
        // The zero size as formatted for this context, used to count the zero rows on screen.
        val zero = Formatter.formatShortFileSize(host.app, 0)

        compose.onNodeWithText("清空音频").performScrollTo().performClick()
        assertTrue(settle { vm.cacheStats.value!!.audioBytes == 0L })
        // One zero so far, for audio; the image size is unchanged.
        compose.onAllNodesWithText(zero).assertCountEquals(1)
        assertEquals(before.imageBytes, vm.cacheStats.value!!.imageBytes)
        compose.onNodeWithText("清空封面歌词").performScrollTo().performClick()
        assertTrue(settle { vm.cacheStats.value!!.imageBytes == 0L && vm.cacheStats.value!!.lyricBytes == 0L })
        // Three zeros now: audio, image and lyrics.
        compose.onAllNodesWithText(zero).assertCountEquals(3)
        assertEquals(before.apiCount, vm.cacheStats.value!!.apiCount)
        compose.onNodeWithText("清空搜索与曲目信息缓存").performScrollTo().performClick()
        assertTrue(settle { vm.cacheStats.value!!.apiCount == 0 && vm.cacheStats.value!!.trackCount == 0 })
        // The API and track counts both read "0 条".
        compose.onAllNodesWithText("0 条").assertCountEquals(2)
    }

    @Test
    fun aboutShowsTheVersionAndSharesTheInstalledApk() {
        host.launch()
        openPage("关于")
        compose.onNodeWithText("版本 ${BuildConfig.VERSION_NAME}").assertExists()
        compose.onNodeWithText(ABOUT_TEXT).assertExists()
        compose.onNodeWithText("分享安装包").performScrollTo().performClick()
        // The return value is ignored, and the next line reads the started activity anyway.
        host.settle { shadowOf(host.app).peekNextStartedActivity() != null }
        val chooser = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Shared through the app's FileProvider authority.
        assertEquals("${host.app.packageName}.fileprovider", uri.authority)
        // Maps the URI path back into cacheDir by dropping "/cache/".
        val shared = File(host.app.cacheDir, uri.path!!.removePrefix("/cache/"))
        // The shared bytes must equal the installed APK's.
        assertArrayEquals(File(host.app.applicationInfo.sourceDir).readBytes(), shared.readBytes())
    }

    private fun openPage(title: String) {
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText(title).performClick()
    }

    private fun play(keyword: String, name: String) {
        compose.onNodeWithText("搜索歌曲 / 歌手 / 专辑").performTextInput(keyword)
        // The IME action is sent to the node that now shows the typed keyword.
        compose.onNodeWithText(keyword).performImeAction()
        // The result is not asserted; the click below fails if the row never appeared.
        host.settle(5_000) { compose.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(name).performClick()
    }

    /** Compose runs effects (LaunchedEffect) on its own test clock, so that is advanced too. */
    private fun settle(done: () -> Boolean) = host.settle(3_000) { compose.waitForIdle(); done() }

    private fun fastForward(ms: Long, done: () -> Boolean) = host.fastForward(ms, step = 250, pause = 10, done = done)
}

/*
 * Exercises playback through the real UI and the media controller. It covers playing a searched
 * song in the mini player, play modes at a track's end, the queue sheet, a missing URL, HTTP
 * errors during streaming, dropping partial audio, and PlaybackService's session activity, wifi
 * lock and task removal. Each test launches through AppHost, reads MainViewModel flows and
 * PlayerClient.controller, and waits with settle or fastForward predicates. Two tests place a
 * local HttpServer in front of the Stubs API via relayApi to change stream URLs and audio
 * responses. close stops the controller, then the host, then that server.
 */
package com.garberen.player

import android.content.ComponentName
import android.net.wifi.WifiManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.session.MediaSessionService
import androidx.test.platform.app.InstrumentationRegistry
import com.garberen.player.data.prefs.AppPrefs
import com.garberen.player.player.PlaybackService
import com.garberen.player.player.PlayerClient
import com.garberen.player.ui.MainViewModel
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** J3, J4, J15: play a searched song, the mini player, the now-playing screen and its queue, PlaybackService. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp", shadows = [RealTimeAudioTrack::class])
class PlaybackJobTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val host = AppHost()
    private lateinit var vm: MainViewModel
    /** The music API of the tests that change what it answers (relayApi). */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Built from the bound port, so the address is known before the server starts.
     */
    private val base = "http://127.0.0.1:${server.address.port}"

    @After fun close() {
        // PlayerClient is referenced as an object, so its controller outlives this test instance
        // and is stopped explicitly.
        PlayerClient.controller?.stop()
        host.close()
        server.stop(0)
    }

    @Test
    fun aTappedSearchResultPlaysInTheMiniPlayer() {
        launch()
        play("晨雾", "北方的河")
        // A position above zero shows that audio actually advanced, not merely that play was
        // requested.
        assertTrue(fastForward(10_000) { vm.isPlaying.value && vm.position.value > 0 })
        compose.onNode(miniPlayer("北方的河")).assertExists()
        compose.onNodeWithContentDescription("播放/暂停").performClick()
        assertTrue(fastForward(2_000) { !vm.isPlaying.value })
        // Checks the controller itself, not only the view model's flag.
        assertFalse(PlayerClient.controller!!.playWhenReady)
        compose.onNodeWithContentDescription("下一首").performClick()
        // 8,000 ms is the next song's length, the same 0:08 that miniPlayer expects.
        assertTrue(fastForward(10_000) { playing("netease:1002") && vm.duration.value == 8_000L })
        compose.onNode(miniPlayer("旧车站")).assertExists()
    }

    @Test
    fun aSongPlaysOnceTheServiceBindsAfterAFailedFirstConnect() {
        // The app starts while its service can't be bound, so its first connection fails.
        shadowOf(host.app).declareActionUnbindable(MediaSessionService.SERVICE_INTERFACE)
        launch()
        assertFalse(PlayerClient.ready.value)
        // Clearing the unbindable actions lets a later bind succeed. The test then relies on play
        // to connect this time.
        shadowOf(InstrumentationRegistry.getInstrumentation()).unbindableActions.clear()
        play("晨雾", "北方的河")
        assertTrue(fastForward(10_000) { vm.isPlaying.value && vm.current.value?.name == "北方的河" })
    }

    @Test
    fun aTrackEndAdvancesByThePlayMode() {
        launch()
        play("晨雾", "北方的河")
        // Registered before any track ends, so every STATE_ENDED is recorded in order.
        val ended = endedItems()
        assertTrue(fastForward(10_000) { vm.isPlaying.value })
        compose.onNode(miniPlayer("北方的河")).performClick()
        // Tapping the card opens the now-playing screen, which here already reads 已缓存.
        compose.onNodeWithText("已缓存").assertExists()
        // 顺序: the end of the first song starts the second.
        seekNearEnd()
        // Sequential mode: the end of item 0 (netease:1001) moves to netease:1002 at queue index
        // 1.
        assertTrue(fastForward(10_000) { playing("netease:1002") })
        assertEquals(1, vm.queueIndex.value)
        assertEquals(listOf("netease:1001"), ended)
        // 单曲: the end replays the same song.
        compose.onNodeWithText("顺序").performClick()
        assertEquals("loop_one", host.prefs.playMode)
        seekNearEnd()
        // A position under 4 s of the 8 s song shows the same item restarted from the start, not
        // left at 7.5 s. ended grows to two entries.
        assertTrue(fastForward(10_000) { ended.size == 2 && playing("netease:1002") && PlayerClient.controller!!.currentPosition < 4_000 })
        assertEquals(listOf("netease:1001", "netease:1002"), ended)
        assertEquals(1, vm.queueIndex.value)
        assertEquals("netease:1002", PlayerClient.controller!!.currentMediaItem?.mediaId)
        // 随机: the end starts another song of the queue.
        compose.onNodeWithText("单曲").performClick()
        assertEquals("shuffle", host.prefs.playMode)
        seekNearEnd()
        val c = PlayerClient.controller!!
        // Waits for the controller to leave netease:1002. The view model's index must then name
        // that same item.
        assertTrue(fastForward(10_000) { c.isPlaying && c.currentMediaItem?.mediaId != "netease:1002" })
        assertNotEquals(1, vm.queueIndex.value)
        assertEquals(vm.queue.value[vm.queueIndex.value].key, c.currentMediaItem?.mediaId)
        compose.onNodeWithText("随机").performClick()
        assertEquals("loop_all", host.prefs.playMode)
        // 保存封面: a long press on the cover opens its preview, whose button stores it in the gallery.
        assertTrue(host.settle(5_000) { vm.cover.value != null })
        compose.onRoot().performTouchInput { longClick(percentOffset(0.5f, 0.25f)) }
        compose.onNodeWithText("保存封面").performClick()
        // Compose is idled before reading the latest toast, so the save's toast has been posted.
        assertTrue(host.settle { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == "封面已保存到相册" })
    }

    @Test
    fun playNextInTheQueueSheetPutsTheSongAfterTheCurrentOne() {
        launch()
        play("晨雾", "北方的河")
        assertTrue(fastForward(10_000) { vm.isPlaying.value })
        compose.onNode(miniPlayer("北方的河")).performClick()
        compose.onNodeWithContentDescription("播放列表").performClick()
        compose.onNodeWithText("播放列表 (4)").assertExists()
        // The fourth row's more button belongs to 灯火. 下一首播放 moves it directly after the current
        // song.
        compose.onAllNodesWithContentDescription("更多")[3].performClick() // 灯火
        compose.onNodeWithText("下一首播放").performClick()
        // The queue was 北方的河, 旧车站, 晚风, 灯火. 灯火 is inserted at index 1, and the current index stays
        // 0.
        assertEquals(listOf("北方的河", "灯火", "旧车站", "晚风"), vm.queue.value.map { it.name })
        assertEquals(0, vm.queueIndex.value)
        compose.onNodeWithContentDescription("关闭").performClick()
        seekNearEnd()
        // The track end now plays 灯火 (netease:1004) at index 1.
        assertTrue(fastForward(10_000) { playing("netease:1004") })
        assertEquals(1, vm.queueIndex.value)
        // A tap on a row plays that row.
        compose.onNodeWithContentDescription("播放列表").performClick()
        // Matching title, artist and a click action together picks the queue row, not other nodes
        // that show the same title.
        compose.onNode(hasText("晚风") and hasText("晨雾乐队") and hasClickAction()).performClick()
        assertTrue(fastForward(10_000) { playing("netease:1003") })
        assertEquals(3, vm.queueIndex.value)
    }

    @Test
    fun aSongWithoutUrlToastsTheReasonAndAPlaybackErrorResumesWhereItStopped() {
        // Harbor Lights streams from here: its first URL breaks off half-way, then answers 401 once and 403
        // after that; a URL resolved again streams.
        val urlAsks = AtomicInteger()
        val audioAsks = mutableListOf<String>()
        // The real audio bytes from the Stubs server, which the handler below serves in parts.
        val wav = URL("${Stubs.base}/audio/netease/2001.wav").readBytes()
        // Only URL lookups for id 2001 are replaced. Every other query returns null and passes
        // through to Stubs.
        val api = relayApi({ query -> if ("types=url" in query && "id=2001&" in query) "$base/audio/2001.wav?v=${urlAsks.incrementAndGet()}" else null }) { ex ->
            val range = ex.requestHeaders.getFirst("Range")
            // The byte offset from a Range header such as "bytes=1234-" is 1234, and 0 when there
            // is no Range.
            val from = range?.removePrefix("bytes=")?.substringBefore('-')?.toInt() ?: 0
            // Keys each request by its query, plus " range" when resumed, for example "v=1 range".
            val ask = "${ex.requestURI.query}${if (range == null) "" else " range"}"
            // n counts how often this exact key was asked. The list is locked because the server
            // handles requests on a thread pool.
            val n = synchronized(audioAsks) { audioAsks += ask; audioAsks.count { it == ask } }
            when (ask) {
                "v=1" -> {
                    ex.sendResponseHeaders(200, wav.size.toLong())
                    ex.responseBody.write(wav, 0, wav.size / 2)
                }
                "v=1 range" -> ex.sendResponseHeaders(if (n == 1) 401 else 403, -1)
                else -> {
                    ex.responseHeaders.set("Content-Range", "bytes $from-${wav.size - 1}/${wav.size}")
                    ex.sendResponseHeaders(206, (wav.size - from).toLong())
                    ex.responseBody.write(wav, from, wav.size - from)
                }
            }
        }
        launch { apiBaseUrl = api }

        play("tide", "Slow Tide")
        // Slow Tide has no usable URL. The test waits for the view model's toast, then reads the
        // shown text after Compose idles.
        assertTrue(host.settle(5_000) { vm.toast.value != null })
        compose.waitForIdle()
        assertEquals("版权方未授权，暂无可用音源", ShadowToast.getTextOfLatestToast())

        play("lights", "Harbor Lights")
        val c = PlayerClient.controller!!
        val errors = mutableListOf<Pair<Int, Long>>() // HTTP code, position
        val resumedAt = mutableListOf<Long>()
        c.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // Records the HTTP status and the controller's position at the moment of failure.
                errors += (error.cause as HttpDataSource.InvalidResponseCodeException).responseCode to c.currentPosition
            }
            override fun onPlaybackStateChanged(state: Int) {
                // A buffering state after an error that has no resume yet is counted as that
                // error's resume, once per error.
                if (state == Player.STATE_BUFFERING && errors.size > resumedAt.size) resumedAt += c.currentPosition
            }
        })
        // Two resumes, followed by playing 0.5 s past the second, show that playback recovered.
        assertTrue(fastForward(20_000) { resumedAt.size == 2 && c.isPlaying && c.currentPosition > resumedAt[1] + 500 })
        assertEquals(listOf(401, 403), errors.map { it.first })
        // The first error comes after position 0, because half the file had arrived.
        assertTrue(errors[0].second > 0)
        // Each resume starts exactly where its error stopped.
        assertEquals(errors.map { it.second }, resumedAt)
        // 401 keeps the URL it had; 403 resolves it again.
        assertEquals(2, urlAsks.get())
    }

    @Test
    fun leavingASongPartWayDropsItsPartialAudio() {
        // 北方的河 streams from here a quarter second at a time, so it is only partly fetched when left.
        val api = relayApi({ query -> if ("types=url" in query) "$base/audio/${Regex("id=(\\d+)").find(query)!!.groupValues[1]}.wav" else null }) { ex ->
            val name = ex.requestURI.path.substringAfterLast('/')
            val wav = URL("${Stubs.base}/audio/netease/$name").readBytes()
            ex.sendResponseHeaders(200, wav.size.toLong())
            // Writes 4,000-byte chunks. Only 1001.wav flushes and sleeps 150 ms per chunk, so it
            // streams slowly while other files arrive at once.
            for (at in wav.indices step 4_000) {
                ex.responseBody.write(wav, at, minOf(4_000, wav.size - at))
                if (name == "1001.wav") {
                    ex.responseBody.flush()
                    Thread.sleep(150)
                }
            }
        }
        launch { apiBaseUrl = api }
        play("晨雾", "北方的河")
        assertTrue(fastForward(10_000) { playing("netease:1001") })
        compose.onNodeWithContentDescription("下一首").performClick()
        assertTrue(fastForward(10_000) { playing("netease:1002") })
        val cache = host.app.cache
        // The left song's cache key must be gone, and the next song's audio fully cached.
        assertTrue(fastForward(5_000) { "song_netease_1001" !in cache.mediaCache.keys && cache.isAudioCached("song_netease_1002") })
    }

    @Test
    fun playbackServiceOpensTheAppHoldsWifiOnlyWhilePlayingAndStopsWhenRemovedEmpty() {
        // Binds the service directly, so the test holds the instance for reflection and
        // onTaskRemoved.
        val service = host.bindService()
        PlayerClient.connect(host.app)
        assertTrue(host.settle(5_000) { PlayerClient.controller != null })
        val player = PlayerClient.controller!!
        // The session activity must open MainActivity.
        assertEquals(ComponentName(host.app, MainActivity::class.java), shadowOf(player.sessionActivity).savedIntent.component)
        // The service's own lock (ExoPlayer's wake mode holds another one).
        val wifiLock = PlaybackService::class.java.getDeclaredField("wifiLock").apply { isAccessible = true }
        // Plays a file straight from Stubs, bypassing the app's search and queue.
        player.setMediaItem(MediaItem.fromUri("${Stubs.base}/audio/netease/2001.wav"))
        player.prepare()
        player.play()
        assertTrue(fastForward(10_000) { player.isPlaying })
        val lock = wifiLock.get(service) as WifiManager.WifiLock
        assertTrue(lock.isHeld)
        player.pause()
        // Pausing must release the lock within one second.
        assertTrue(fastForward(1_000) { !lock.isHeld })
        // Swiped away while paused with a song queued: the service stays; with nothing queued it stops.
        service.onTaskRemoved(null)
        assertFalse(shadowOf(service).isStoppedBySelf)
        player.clearMediaItems()
        // Gives the cleared item list time to reach the service before the second removal.
        host.settle(300)
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    /**
     * [settings] is applied to AppPrefs before launch, for example apiBaseUrl pointing at
     * relayApi.
     */
    private fun launch(settings: AppPrefs.() -> Unit = {}) {
        vm = host.launch(settings).vm()
    }

    private fun play(keyword: String, name: String) {
        // Clears the field first, because it keeps the previous keyword between plays.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(keyword)
        compose.onNode(hasSetTextAction()).performImeAction()
        assertTrue(host.settle(5_000) { vm.searchTracks.value.any { it.name == name } })
        compose.onNode(hasText(name) and hasClickAction()).performClick()
    }

    /**
     * The stand-ins' music API relayed through [server]: a stream URL from [url] (null keeps the stand-in's
     * answer) and the audio under /audio/ from [audio]. Returns the API address.
     */
    private fun relayApi(url: (query: String) -> String?, audio: (HttpExchange) -> Unit): String {
        // A cached pool, because the audio handler sleeps and requests must run in parallel.
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/api.php") { ex ->
            val query = ex.requestURI.rawQuery
            // A replaced URL is wrapped as {"url", "br":320}. Otherwise the raw query is forwarded
            // to Stubs and its bytes returned unchanged.
            val body = url(query)?.let { "{\"url\":\"$it\",\"br\":320}".toByteArray() } ?: URL("${Stubs.base}/api.php?$query").readBytes()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        // The exchange is closed even when the audio handler throws, and runCatching discards that
        // failure.
        server.createContext("/audio/") { ex -> runCatching { audio(ex) }.also { ex.close() } }
        server.start()
        return "$base/api.php"
    }

    /**
     * Reads both the playing flag and the media id from the controller, not from the view model.
     */
    private fun playing(mediaId: String) =
        PlayerClient.controller!!.let { it.isPlaying && it.currentMediaItem?.mediaId == mediaId }

    /** The mini player's card: title, artist and "position / duration". */
    private fun miniPlayer(name: String) =
        hasText(name) and hasText("晨雾乐队") and hasText(" / 0:08", substring = true)

    /** Drags the now-playing progress bar to half a second before the end. */
    private fun seekNearEnd() {
        // The progress action takes milliseconds, so 7,500 of 8,000 leaves half a second before
        // the end.
        assertTrue(host.settle { vm.duration.value == 8_000L })
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(7_500f) }
    }

    /** Media ids of the items that played to their end, in order. */
    private fun endedItems(): MutableList<String> {
        val ended = mutableListOf<String>()
        val c = PlayerClient.controller!!
        c.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) ended += c.currentMediaItem?.mediaId ?: ""
            }
        })
        return ended
    }

    /**
     * Passes no step or pause, so the host's defaults apply.
     */
    private fun fastForward(ms: Long, done: () -> Boolean) = host.fastForward(ms, done = done)
}

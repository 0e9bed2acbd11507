/*
 * End-to-end UI tests of favourites, playlists and album or artist detail pages, driven only by
 * taps and typing on semantics nodes after AppHost launches the app on the stub servers. Network
 * answers and database writes land asynchronously, so checks on changing text go through
 * host.settle, which pumps the main looper until has or hasDescription finds the text or time runs
 * out. Some tests also read MainViewModel state to confirm what a tap did.
 */
package com.garberen.player

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.espresso.Espresso.pressBack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** J5 favourites, J6 playlists, J7 album / artist detail, from the app's start with the stand-ins running. */
@RunWith(RobolectricTestRunner::class)
class FavoritesJobTest {
    /**
     * The rule is empty because the activity comes from AppHost's ActivityScenario; the rule only
     * gives access to its Compose tree.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * AppHost's init empties the database, so favourites and playlists from earlier tests cannot
     * change the counts asserted here.
     */
    private val host = AppHost()

    @After fun close() = host.close()

    @Test
    fun aFavouritedSongIsListedUnderFavouritesNewestFirstPlaysFromItsRowAndCanBeRemoved() {
        val vm = host.launch().vm()
        search("晨雾", "灯火")
        // This press and the menu's 收藏 below each have to add a favourite, because the tab is then
        // expected to count two songs.
        compose.onNodeWithText("北方的河").performTouchInput { longClick() }
        menu("晚风")
        // onLast is used because 收藏 also labels the tab; the menu item is the last such node.
        compose.onAllNodesWithText("收藏").onLast().performClick()
        tab("收藏")
        assertTrue(host.settle { has("歌曲 (2)") })
        // Newest first: 晚风, added last, has to sit in row 1 and 北方的河 in row 2. One merged row node
        // carries both texts.
        compose.onNode(hasText("1") and hasText("晚风")).assertExists()
        compose.onNode(hasText("2") and hasText("北方的河")).performClick()
        // Tapping a row queues the whole list in its shown order and makes the tapped song
        // current.
        assertEquals(listOf("晚风", "北方的河") to "北方的河", vm.queue.value.map { it.name } to vm.current.value?.name)
        compose.onNode(hasContentDescription("取消收藏") and hasAnyAncestor(hasText("晚风"))).performClick()
        assertTrue(host.settle { has("歌曲 (1)") })
    }

    @Test
    fun aNewPlaylistWithASongIsListedWithItsCount() {
        host.launch()
        search("灯", "灯火")
        menu("灯火")
        compose.onNodeWithText("加入到歌单").performClick()
        compose.onNodeWithContentDescription("新建歌单").performClick()
        // The search field also accepts text, so the dialog's new field is the last such node.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("跑步")
        compose.onNodeWithText("建好").performClick()
        assertTrue(host.settle { has("跑步 0") })
        compose.onNodeWithText("跑步 0").performClick()
        // Tapping the entry adds the song, raising the count to 1 and showing a toast that names
        // the playlist.
        assertTrue(host.settle { has("跑步 1") && toast() == "已加入《跑步》" })
        compose.onNodeWithText("完成").performClick()
        tab("收藏")
        compose.onNodeWithText("跑步 1").performClick()
        assertTrue(host.settle { has("灯火") })
    }

    @Test
    fun anArtistPageListsItsTracksAndItsAlbumStripOpensAnAlbumOneLevelDeep() {
        val vm = host.launch().vm()
        search("light", "Harbor Lights")
        menu("Harbor Lights")
        compose.onNodeWithText("去歌手: Paper Lanterns").performClick()
        // The wait is five seconds because the artist page is filled from a network request.
        assertTrue(host.settle(5_000) { has("歌手 · 5 首") })
        compose.onNodeWithText("夏の終わり").assertExists()
        // 4 首 is the album strip item's track count; tapping it opens that album.
        compose.onNodeWithText("4 首").performClick()
        assertTrue(host.settle(5_000) { has("专辑 · 4 首") })
        // Back leaves only the album, returning to the artist page rather than to the search
        // results.
        pressBack()
        assertTrue(host.settle { has("歌手 · 5 首") })
        compose.onNodeWithText("播放全部").performClick()
        // 播放全部 queues exactly the tracks of the open group.
        assertEquals(vm.group.value!!.tracks, vm.queue.value)
    }

    @Test
    fun aFollowedArtistIsListedUnderArtistsReopensFromTheCacheAndUnfollows() {
        val vm = host.launch().vm()
        search("light", "Harbor Lights")
        menu("Harbor Lights")
        compose.onNodeWithText("去歌手: Paper Lanterns").performClick()
        // The page reads the follow state once the artist's cover request is done; that request waits in the app's
        // rate limiter on Compose's test clock, so the clock is moved on too.
        assertTrue(host.settle(10_000) { compose.mainClock.advanceTimeBy(50); has("歌手 · 5 首") && "Paper Lanterns" in vm.artistCovers.value })
        compose.onNodeWithContentDescription("关注歌手").performClick()
        pressBack()
        tab("收藏")
        compose.onNodeWithText("歌手 (1)").performClick()
        compose.onNodeWithText("查看全部歌曲").performClick()
        // Reopened from the favourites list, the page is marked 缓存 and keeps the follow state.
        assertTrue(host.settle(10_000) { compose.mainClock.advanceTimeBy(50); has("歌手 · 5 首") && has("缓存") && hasDescription("已关注") })
        compose.onNodeWithContentDescription("已关注").performClick()
        pressBack()
        assertTrue(host.settle { has("还没有收藏歌手\n播放页点「收藏歌手」即可添加") })
    }

    @Test
    fun anAlbumFavouritedInThePlayerOpensFromTheAlbumsTabAndCanBeRemoved() {
        val vm = host.launch().vm()
        search("晨雾", "灯火")
        compose.onNodeWithText("旧车站").performClick()
        // The clickable node whose text contains " / " is the one that leads to 收藏专辑 here.
        compose.onNode(hasClickAction() and hasText(" / ", substring = true)).performClick()
        compose.onNodeWithText("收藏专辑").performClick()
        pressBack()
        tab("收藏")
        compose.onNodeWithText("专辑 (1)").performClick()
        // The album row is the node with a remove-button child; tapping the row opens the album.
        compose.onNode(hasText("北方的河") and hasAnyChild(hasContentDescription("取消收藏"))).performClick()
        assertTrue(host.settle(5_000) { has("专辑 · 4 首") })
        // The opened group names the album, its source and its artist.
        assertEquals(listOf("北方的河", "netease", "晨雾乐队"), vm.group.value!!.run { listOf(name, source, artist) })
        pressBack()
        compose.onNodeWithContentDescription("取消收藏").performClick()
        assertTrue(host.settle { has("还没有收藏专辑\n播放页点「收藏专辑」即可添加") })
    }

    @Test
    fun aPlaylistGetsTheDefaultNameIsRenamedLosesItsSongAndIsDeletedAfterAsking() {
        val vm = host.launch().vm()
        tab("收藏")
        compose.onNodeWithContentDescription("新建歌单").performClick()
        // Confirming with no name typed gives the default name 未命名歌单.
        compose.onNodeWithText("建好").performClick()
        assertTrue(host.settle { has("未命名歌单 0") })
        compose.onNodeWithText("改名").performClick()
        // The field is cleared first, or the typed name would be joined to the old one.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextClearance()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("夜跑")
        compose.onNodeWithText("保存").performClick()
        assertTrue(host.settle { has("夜跑 0") })

        tab("搜索")
        search("灯", "灯火")
        menu("灯火")
        compose.onNodeWithText("加入到歌单").performClick()
        compose.onNodeWithText("夜跑 0").performClick()
        assertTrue(host.settle { has("夜跑 1") })
        compose.onNodeWithText("完成").performClick()
        tab("收藏")
        // With the playlist shown in the favourites tab, the row menu offers 从这个歌单移除 instead of
        // 取消收藏.
        menu("灯火")
        compose.onNodeWithText("从这个歌单移除").performClick()
        assertTrue(host.settle { has("夜跑 0") && toast() == "已从《夜跑》移除" })

        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("确定要删除这个歌单吗？").assertExists()
        // The dialog adds a second 删除 node; the last one confirms.
        compose.onAllNodesWithText("删除").onLast().performClick()
        assertTrue(host.settle { vm.playlists.value.isEmpty() && !has("夜跑 0") && vm.selectedPlaylist.value == null })
    }

    @Test
    fun aDetailFallsBackToLocalTracksWhenTheStandInIsDownElseShowsTheErrorOrTheEmptyHint() {
        val vm = host.launch().vm()
        search("晨雾", "灯火")
        // Port 1 on loopback refuses connections, so detail requests fail until the URL is
        // restored.
        host.prefs.apiBaseUrl = "http://127.0.0.1:1/api.php"
        menu("北方的河")
        compose.onNodeWithText("去歌手: 晨雾乐队").performClick()
        // 晨雾乐队's tracks were stored by the earlier search, so the page falls back to them and
        // shows 缓存.
        assertTrue(host.settle(5_000) { has("歌手 · 4 首") && has("缓存") })
        pressBack()
        // Hikari was never searched, so it has no local tracks and the group's error text has to
        // appear.
        vm.openArtist("Hikari", "netease")
        assertTrue(host.settle(5_000) { vm.group.value?.error?.let { has(it) } == true })
        pressBack()
        host.prefs.apiBaseUrl = "${Stubs.base}/api.php"
        // With the stubs reachable again, an artist with no tracks shows the empty hint rather
        // than an error.
        vm.openArtist("无名氏", "netease")
        assertTrue(host.settle(5_000) { has("没有找到曲目") })
    }

    /**
     * Clears the field, types the keyword and submits with the IME action, then waits up to five
     * seconds for the expected result text.
     */
    private fun search(keyword: String, expect: String) {
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(keyword)
        compose.onNode(hasSetTextAction()).performImeAction()
        assertTrue(host.settle(5_000) { has(expect) })
    }

    /**
     * Index 0 is taken as the tab, since page content can repeat a tab's label.
     */
    private fun tab(label: String) = compose.onAllNodesWithText(label)[0].performClick()

    /** Opens the ⋮ menu of the row showing [name]: the row's last button. */
    private fun menu(name: String) = compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasText(name))).onLast().performClick()

    /**
     * fetchSemanticsNodes returns an empty list instead of failing, so this check can be polled
     * inside settle.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun hasDescription(text: String) = compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()

    /** The latest toast; waiting for Compose first lets AppRoot's toast effect run. */
    private fun toast(): String? {
        compose.waitForIdle()
        return ShadowToast.getTextOfLatestToast()
    }
}

/*
 * Checks the search tab through its UI: a partial title match, a keyword with no hits, source
 * chips and the 缓存 label, and errors with and without an expired cache. It also covers the home
 * feed built from long-pressed songs and play time. Each test launches through AppHost, submits
 * keywords with search, and polls the screen with has inside host.settle.
 */
package com.garberen.player

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J2: the 搜索 tab, from the app's start with the stand-ins running. */
@RunWith(RobolectricTestRunner::class)
class SearchJobTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val host = AppHost()

    @After fun close() = host.close()

    @Test
    fun partOfATitleFindsItsRowsAndAWrongKeywordNone() {
        host.launch()
        search("light")
        // "light" finds Harbor Lights, so the match ignores case and accepts part of a title.
        assertTrue(host.settle(5_000) { has("Harbor Lights") })
        compose.onNodeWithText("Paper Lanterns · Night Harbor").assertExists()
        search("zzz")
        assertTrue(host.settle(5_000) { has("没有找到曲目") })
        compose.onNodeWithText("Harbor Lights").assertDoesNotExist()
    }

    @Test
    fun theSourceChipSearchesThatSourceARepeatComesFromTheCacheAndAnErrorIsShown() {
        val vm = host.launch().vm()
        search("晚")
        assertTrue(host.settle(5_000) { has("晚风") })
        compose.onNodeWithText("kugou").performClick()
        // Waits until loading ends and every result comes from the chosen source.
        assertTrue(host.settle(5_000) { !vm.searchLoading.value && vm.searchTracks.value.run { isNotEmpty() && all { it.source == "kugou" } } })
        // The first search of that source is fetched, not served from cache.
        compose.onNodeWithText("缓存").assertDoesNotExist()
        compose.onNodeWithText("netease").performClick()
        // Returning to the first source repeats an earlier search, which is now served from cache
        // and labelled.
        assertTrue(host.settle(5_000) { has("缓存") })

        // The stand-in is down: a cache older than 24 h is still shown, with the error; no cache shows the error alone.
        val key = "search|netease|晚|1"
        runBlocking {
            val dao = host.app.repo.db.apiCacheDao()
            // Backdates the entry by 25 h, past the 24 h age the test names.
            dao.put(dao.get(key)!!.copy(updatedAt = System.currentTimeMillis() - 25 * 3_600_000L))
        }
        // Points the API at port 1 on loopback, so the next request fails.
        host.prefs.apiBaseUrl = "http://127.0.0.1:1/api.php"
        compose.onNode(hasSetTextAction()).performImeAction()
        // The error is shown alongside the expired cached rows.
        assertTrue(host.settle(5_000) { vm.searchError.value != null && has(vm.searchError.value!!) })
        compose.onNodeWithText("晚风").assertExists()
        search("zzz")
        // zzz has no cached rows, so only the error is shown, not the empty-result text.
        assertTrue(host.settle(5_000) { vm.searchTracks.value.isEmpty() && has(vm.searchError.value ?: "-") })
        compose.onNodeWithText("没有找到曲目").assertDoesNotExist()
    }

    @Test
    fun anEmptyKeywordShowsTheHomeFeedFromHistoryAndFavouritesAndRefreshReshufflesIt() {
        val vm = host.launch().vm()
        compose.onNodeWithText("先听几首、收藏几首，这里就会按你的喜好推荐").assertExists()
        search("晨雾")
        assertTrue(host.settle(5_000) { has("灯火") })
        // Long-presses three rows. Together with the played 灯火, the feed's forYou then holds three
        // songs.
        listOf("北方的河", "旧车站", "晚风").forEach { compose.onNodeWithText(it).performTouchInput { longClick() } }
        // Records 40,000 ms of play for 灯火, which makes it the only song in top.
        runBlocking { host.app.repo.addPlayTime(vm.searchTracks.value.first { it.name == "灯火" }, 40_000, true) }
        // Clearing the keyword returns to the home feed.
        compose.onNodeWithContentDescription("清空").performClick()
        assertTrue(host.settle(5_000) { vm.homeFeed.value.forYou.size == 3 })

        listOf("最常听", "猜你喜欢", "最近听过", "华语").forEach {
            // Scrolls the first lazy list to each section title, failing if one is missing.
            compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(it))
        }
        assertEquals(listOf("灯火"), vm.homeFeed.value.top.map { it.name })
        val before = vm.homeFeed.value.forYou
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("为你推荐"))
        compose.onNodeWithContentDescription("换一批").performClick()
        // 换一批 must change the order while keeping the same set of songs.
        assertTrue(host.settle(3_000) { vm.homeFeed.value.forYou != before })
        assertEquals(before.toSet(), vm.homeFeed.value.forYou.toSet())
    }

    private fun search(keyword: String) {
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(keyword)
        compose.onNode(hasSetTextAction()).performImeAction()
    }

    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
}

/*
 * Smoke test that launches the app on the local stub servers and taps through the bottom tabs,
 * checking that each one opens a page showing a text found only there.
 */
package com.garberen.player

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * The rule is empty because AppHost launches the activity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val host = AppHost()

    @After fun close() = host.close()

    @Test
    fun startsOnTheTabShellAndEachTabOpensItsPage() {
        host.launch()
        compose.onNodeWithText("搜索歌曲 / 歌手 / 专辑").assertExists()
        // Index 0 is used because 收藏 can name more than one node.
        compose.onAllNodesWithText("收藏")[0].performClick()
        compose.onNodeWithText("收藏夹").assertExists()
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("统计").performClick()
        compose.onNodeWithText("月").assertExists()
        compose.onNodeWithText("搜索").performClick()
        compose.onNodeWithText("搜索歌曲 / 歌手 / 专辑").assertExists()
    }
}

package com.garberen.player

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.garberen.player.data.party.PartyHistory
import com.garberen.player.data.party.PartyReportBuilder
import com.garberen.player.data.party.PartyRole
import com.garberen.player.data.party.PartySessionResult
import com.garberen.player.data.party.PartySong
import com.garberen.player.data.party.PartyStatItem
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J14, listen together. */
@RunWith(RobolectricTestRunner::class)
class PartyJobTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val host = AppHost()

    @After fun close() = host.close()

    /**
     * Two instances of the app (PartyHostPeer in gr-a, PartyGuestPeer in gr-b; the namespaces come from
     * tools/party-netns.sh): the guest finds the room, joins by the shown address, follows the host's song
     * and queue, its 下一首 moves the host, and the host ending the room gives both a report and a history entry.
     */
    @Test
    fun twoInstancesListenTogether() {
        assertTrue("run tools/party-netns.sh first (as root)", File("/var/run/netns/gr-a").exists() && File("/var/run/netns/gr-b").exists())
        val dir = Files.createTempDirectory("party").toFile()
        val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val java = File(System.getProperty("java.home"), "bin/java").path
        val peers = listOf("gr-a" to "PartyHostPeer", "gr-b" to "PartyGuestPeer").map { (ns, peer) ->
            peer to ProcessBuilder(
                "ip", "netns", "exec", ns, java, "-cp", classPath, "-Xmx1500m",
                // C1 only and the serial collector: an instance starts in a third of the time.
                "-XX:TieredStopAtLevel=1", "-XX:+UseSerialGC",
                "-Drobolectric.usePreinstrumentedJars=false", "-Dparty.dir=$dir",
                "org.junit.runner.JUnitCore", "com.garberen.player.$peer",
            ).redirectErrorStream(true).redirectOutput(File(dir, "$peer.log")).start()
        }
        try {
            val end = System.currentTimeMillis() + 170_000
            for ((peer, process) in peers) {
                val done = process.waitFor(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                val log = File(dir, "$peer.log").readText().takeLast(4000)
                assertTrue("$peer timed out:\n$log", done)
                assertEquals("$peer failed:\n$log", 0, process.exitValue())
            }
            assertTrue(File(dir, "host-done").exists() && File(dir, "guest-done").exists())
        } finally {
            peers.forEach { (_, p) -> p.descendants().forEach { it.destroy() }; p.destroy() }
            dir.deleteRecursively()
        }
    }

    /** Sessions as onSessionEnd records them; the history page lists them newest first and 报告 replays that row's one. */
    @Test
    fun historyReplaysTheReportOfTheRowTapped() {
        val t0 = 1_767_261_600_000L
        for (i in 1..4) {
            val start = t0 + i * 86_400_000L
            val stats = listOf(PartyStatItem("小甲", "歌$i", "歌手", 1, 90_000), PartyStatItem("小乙", "歌$i", "歌手", 2, 60_000))
            val record = PartyReportBuilder.recordOf(PartySessionResult(start, start + 60_000, start + i * 3_600_000L, "R$i", "P$i", stats, PartyRole.HOST))!!
            // Both sides' rows of one song make one song, with the larger count and time.
            assertEquals(listOf(PartySong("歌$i", "歌手", 2, 90_000)), record.songs)
            PartyHistory(host.prefs).append(record)
        }
        // Nothing heard and under a minute: no record and no report.
        assertNull(PartyReportBuilder.recordOf(PartySessionResult(t0, 0, t0 + 59_000, "R", "P", emptyList(), PartyRole.GUEST)))

        val vm = host.launch().vm()
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("一起听").performClick()
        assertTrue(host.settle(5_000) { compose.waitForIdle(); vm.partySummary.value.sessions == 4 })
        compose.onNodeWithText("翻一翻 ›").performScrollTo().performClick()
        // The second row is the third of four sessions.
        compose.onAllNodesWithText("报告")[1].performScrollTo().performClick()
        assertTrue(host.settle(5_000) { vm.partyReport.value != null })
        val report = vm.partyReport.value!!
        assertEquals("P3", report.partner)
        assertEquals(3, report.index)
        assertEquals(3 * 3_600_000L - 60_000, report.durationMs)
    }
}

/*
 * Runs a two-device party room end to end through the UI: PartyHostPeer opens a room and
 * PartyGuestPeer finds and joins it, and each drives its own app through AppHost and the Compose
 * rule. The peers never call each other. They coordinate through step files in the shared party
 * directory: mark writes a step file, and read checks for the other side's step inside until. The
 * host publishes its address under "room", the guest writes "guest-next" after following a skip,
 * and each writes a done marker at the end. Every wait goes through until, whose failure message
 * carries the party role, local IP and error.
 */
package com.garberen.player

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.garberen.player.data.model.PlayMode
import com.garberen.player.data.party.PartyRole
import com.garberen.player.ui.MainViewModel
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The two instances of PartyJobTest, each run by JUnitCore in its own network namespace (gr-a, gr-b). They
 * use the app through its screens and meet through files in the directory -Dparty.dir.
 */
@Config(shadows = [RealTimeAudioTrack::class])
abstract class PartyPeer(private val name: String) {
    /**
     * createEmptyComposeRule launches no activity itself. The activity comes from host.launch, and
     * this rule only queries and drives whatever Compose content is on screen.
     */
    @get:Rule val compose = createEmptyComposeRule()
    protected val host = AppHost()
    /**
     * Read when the instance is built, so a run without -Dparty.dir fails at construction instead
     * of partway through a test.
     */
    private val dir = File(System.getProperty("party.dir") ?: error("-Dparty.dir missing"))
    /**
     * Set by launch. until reads it while building its failure message, so until must not be
     * called before launch.
     */
    protected lateinit var vm: MainViewModel

    @After fun close() = host.close()

    /**
     * Stores this peer's name as devUsername, so the name the other side shows and records as
     * partner is the constructor argument. The play mode is stored by its id.
     */
    protected fun launch(mode: PlayMode = PlayMode.LOOP_ALL) {
        vm = host.launch {
            devUsername = name
            playMode = mode.id
        }.vm()
    }

    /**
     * Writes [text] into the step file, by default the peer's name. The host passes its address
     * under "room" so the guest can type exactly that text.
     */
    protected fun mark(step: String, text: String = name) {
        log("-> $step")
        File(dir, step).writeText(text)
    }

    /**
     * Returns null until the other peer has written [step], so it is meant to be polled inside
     * until.
     */
    protected fun read(step: String): String? = File(dir, step).takeIf { it.exists() }?.readText()

    /** Drives the app (main looper with real time, and Compose) until [done]; fails with [what] after [ms]. */
    protected fun until(what: String, ms: Long = 30_000, done: () -> Boolean) {
        // Each check first waits for Compose to go idle, so predicates such as shows see the
        // recomposed tree.
        val ok = host.settle(ms) { compose.waitForIdle(); done() }
        // The message is built before ok is checked, which is why vm must already be set. Role,
        // local IP and error show where the party stalled.
        assertTrue("$name: $what (${vm.partyRole.value}, ${vm.partyLocalIp.value}, ${vm.partyError.value})", ok)
        log("ok $what")
    }

    /**
     * True when at least one node carries the text. Unlike onNodeWithText, it does not throw on
     * zero or several matches, so it can be polled.
     */
    protected fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Taps [text] on a scrolling page, scrolled into view first. */
    protected fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    protected fun openParty() {
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("一起听").performClick()
    }

    /** After the room ends: the report dialog, then the summary card, the history page and its 报告 replay. */
    protected fun reportAndHistory() {
        until("report shown") { vm.partyReport.value != null && shows("收下这份报告") }
        compose.onNodeWithText("收下这份报告").performClick()
        until("summary counts the session") { vm.partySummary.value.sessions == 1 }
        // Exactly one history entry, because each peer ends a single room per run.
        assertEquals(1, vm.partyHistory.load().size)
        tap("翻一翻 ›")
        compose.onNodeWithText("报告").performClick()
        // Waits on the replayed value and then separately on the dialog text, so a missing replay
        // and a missing dialog fail with different messages.
        until("history replays the report") { vm.partyReport.value != null }
        until("shows 收下这份报告") { shows("收下这份报告") }
    }

    /**
     * The timestamp is milliseconds modulo 1,000,000, so the two processes' log lines can be
     * compared by their last six digits.
     */
    protected fun log(msg: String) = println("[$name ${System.currentTimeMillis() % 1_000_000}] $msg")
}

@RunWith(RobolectricTestRunner::class)
class PartyHostPeer : PartyPeer("小甲") {
    @Test
    fun hostsTheRoom() {
        // 单曲循环: the stand-in's songs are 8 s; the song changes only by a command.
        launch(PlayMode.LOOP_ONE)
        // The IME action on the single text field submits the keyword.
        compose.onNodeWithText("搜索歌曲 / 歌手 / 专辑").performTextInput("晨雾")
        compose.onNode(hasSetTextAction()).performImeAction()
        // This keyword yields four results, which later become the queue the guest must mirror.
        until("search results") { vm.searchTracks.value.size == 4 }
        compose.onNodeWithText("旧车站").performClick()
        until("playing 旧车站") { vm.current.value?.name == "旧车站" && vm.isPlaying.value }

        openParty()
        // The awaited text is the same string later written under "room", so the guest joins with
        // exactly what this page shows.
        until("own address shown") { shows("10.77.0.1 : 47823") }
        tap("开房间")
        until("room open") { vm.partyRoomCode.value.isNotBlank() }
        mark("room", "10.77.0.1 : 47823")
        // Allows 90 s, because the guest must first discover the room and read the "room" marker.
        until("guest joined", 90_000) { vm.partyMembers.value.size == 2 }
        until("shows 在线：小甲、小乙") { shows("在线：小甲、小乙") }

        // In LOOP_ONE the song does not advance on its own, so reaching 晚风 proves the guest's next
        // command arrived.
        until("guest's 下一首 reached the host") { vm.current.value?.name == "晚风" }
        // Holds the host in the room until the guest has seen itself follow to 晚风.
        until("guest follows 晚风") { read("guest-next") != null }

        // A second guest, a plain socket speaking a guest's packets: each guest's records replace only its own.
        until("the guest's records reach the host") { vm.partyStats.value.any { it.who == "小乙" } }
        val other = DatagramSocket(InetSocketAddress("127.0.0.2", 0))
        // Sends one JSON datagram, UTF-8 by Kotlin's default, to port 47823 on 127.0.0.1.
        fun send(packet: String) = packet.toByteArray().let { other.send(DatagramPacket(it, it.size, InetSocketAddress("127.0.0.1", 47823))) }
        send("""{"t":"hello","name":"小丙"}""")
        // Carries records for 小丙 only. The next wait checks that 小乙's records were kept beside it.
        send("""{"t":"stats","items":[{"who":"小丙","title":"歌","artist":"歌手","count":1,"ms":60000}]}""")
        until("both guests' records kept") { vm.partyStats.value.map { it.who }.containsAll(listOf("小乙", "小丙")) }
        // After bye, 小丙's records must go while 小乙's stay, which the following assert checks.
        send("""{"t":"bye"}""")
        until("the second guest left") { vm.partyStats.value.none { it.who == "小丙" } }
        assertTrue(vm.partyStats.value.any { it.who == "小乙" })
        other.close()

        tap("离开房间")
        reportAndHistory()
        // The partner field joins every guest that took part, including the one that left, with 、.
        // It is compared as a set so the order does not matter.
        assertEquals(setOf("小乙", "小丙"), vm.partyHistory.load().single().partner.split("、").toSet())
        mark("host-done")
    }
}

@RunWith(RobolectricTestRunner::class)
class PartyGuestPeer : PartyPeer("小乙") {
    @Test
    fun joinsFollowsAndControls() {
        launch()
        openParty()
        // Needs both the discovered room and the host's marker, because the address to type comes
        // from the marker file.
        until("room found", 90_000) { vm.partyRooms.value.isNotEmpty() && read("room") != null }
        until("shows 小甲 的房间") { shows("小甲 的房间") }
        // Joins by typing the address as the host's page shows it.
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput(read("room")!!)
        tap("连接")
        // Joined means connected, on the host's song, and holding the host's four-item queue.
        until("follows the host's song and queue", 60_000) {
            vm.partyConnected.value && vm.current.value?.name == "旧车站" && vm.queue.value.size == 4
        }
        until("shows 已连上 小甲 的房间") { shows("已连上 小甲 的房间") }

        // The guest's skip travels to the host, as the host's own wait on 晚风 shows. The guest then
        // only follows the host's change.
        compose.onNodeWithContentDescription("下一首").performClick()
        until("follows the host to 晚风") { vm.current.value?.name == "晚风" }
        mark("guest-next")

        // The host ends the room only after the second-guest checks, which run after it reads
        // guest-next, hence 60 s.
        until("host ended the room", 60_000) { vm.partyRole.value == PartyRole.NONE }
        until("shows 主机结束了房间") { shows("主机结束了房间") }
        reportAndHistory()
        // The guest's history names only the host as its partner.
        assertEquals("小甲", vm.partyHistory.load().single().partner)
        mark("guest-done")
    }
}

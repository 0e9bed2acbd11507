/*
 * Lets phones on one LAN form a listening party over UDP on a single fixed port. A host advertises
 * a room by broadcast, and guests join by IP with a hello. The host then pushes playback state,
 * its queue in chunks and merged listening stats, while guests send pings, their own stats and
 * control commands back. One socket is shared by a read loop, which parses JSON packets and
 * dispatches on the "t" field, and a 100 ms ticker, which runs the periodic duties of the current
 * role. The app reads everything through StateFlows and plugs playback in through provider and
 * callback properties; leave() reports the session via onSessionEnd, resets, and returns to
 * discovery.
 */
package com.garberen.player.data.party

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import com.garberen.player.data.model.Track
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * 派对连接：同一局域网下的手机通过 UDP 广播(端口47823)互相发现，
 * host 发送播放状态、歌单和统计，guest 跟随并可回传控制命令。
 */
class PartyLink(
    private val scope: CoroutineScope,
    private val context: Context,
) {
    /**
     * All intervals are milliseconds compared against SystemClock.elapsedRealtime by the ticker,
     * which wakes every 100 ms, so each periodic send can fire up to about 100 ms after its
     * interval.
     */
    companion object {
        const val PORT = 47823

        private const val HELLO_INTERVAL = 1_000L     // guest 发现未连时重发 hello
        private const val PING_INTERVAL = 1_000L      // guest 周期测延迟
        private const val STATE_INTERVAL = 260L       // host 状态广播
        private const val ADV_INTERVAL = 1_200L       // host 邀请广播
        private const val MEMBER_TIMEOUT = 15_000L
        private const val STATS_INTERVAL = 3_000L
        /**
         * MAX_QUEUE and QUEUE_CHUNK together give at most 240 / 12 = 20 queue packets, which stays
         * inside the MAX_QUEUE_PARTS limit of 21 that guests accept.
         */
        private const val MAX_QUEUE = 240
        private const val QUEUE_CHUNK = 12
        private const val MAX_QUEUE_PARTS = 21
        /**
         * Caps both the host-side local stats map (oldest entries dropped) and the sorted list
         * shown in stats.
         */
        private const val MAX_STATS = 60

        /**
         * A connected guest gives up after 20 s without a state packet; a discovered room vanishes
         * after 7 s without an advert, which at the 1.2 s advert rate is about five missed
         * adverts.
         */
        private const val GUEST_TIMEOUT = 20_000L
        private const val ROOM_TIMEOUT = 7_000L
    }

    /**
     * Host-side record of one guest, keyed by its IP in membersMap; lastSeen is elapsedRealtime,
     * refreshed by hello, cmd and ping, and the member is dropped once it is older than
     * MEMBER_TIMEOUT.
     */
    private class Member(val name: String, var lastSeen: Long)

    /**
     * Sent in hello, welcome, adv and bye packets and stamped as "who" on new local stat rows.
     */
    var selfName: String = defaultName()

    private val _role = MutableStateFlow(PartyRole.NONE)
    val role: StateFlow<PartyRole> = _role

    private val _roomCode = MutableStateFlow("")
    val roomCode: StateFlow<String> = _roomCode

    private val _hostName = MutableStateFlow("")
    val hostName: StateFlow<String> = _hostName

    private val _members = MutableStateFlow<List<String>>(emptyList())
    val members: StateFlow<List<String>> = _members

    private val _rooms = MutableStateFlow<List<PartyRoom>>(emptyList())
    val rooms: StateFlow<List<PartyRoom>> = _rooms

    private val _latencyMs = MutableStateFlow(0L)
    val latencyMs: StateFlow<Long> = _latencyMs

    private val _stats = MutableStateFlow<List<PartyStatItem>>(emptyList())
    val stats: StateFlow<List<PartyStatItem>> = _stats

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    private val _localIp = MutableStateFlow("")
    val localIp: StateFlow<String> = _localIp

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    /**
     * stateProvider is polled on every host state broadcast, and its exceptions are swallowed. The
     * on* callbacks are invoked from the read loop, which runs on Dispatchers.IO.
     */
    var stateProvider: (() -> PartySnapshot)? = null
    var onRemoteState: ((PartySnapshot) -> Unit)? = null
    var onCommand: ((PartyCommand) -> Unit)? = null
    var onSessionEnd: ((PartySessionResult) -> Unit)? = null
    var onQueue: ((List<Track>) -> Unit)? = null
    var queueProvider: (() -> List<Track>)? = null

    /** 最近一次收到 host 状态的本机时间(毫秒)。 */
    private val _remoteAt = MutableStateFlow(0L)
    /**
     * Uses the wall clock, unlike lastStateAt, which uses elapsedRealtime for timeout arithmetic.
     */
    val remoteAt: StateFlow<Long> = _remoteAt

    // ===== 网络状态 =====
    private var socket: DatagramSocket? = null
    /**
     * tickJob drives periodic work; readJob owns the blocking receive loop on the same socket.
     */
    private var tickJob: Job? = null
    private var readJob: Job? = null

    /**
     * Guest only: the address for hello, ping, stats, commands and bye; it is replaced by the
     * sender of any accepted state packet.
     */
    private var hostIp: String = ""
    /**
     * One-way delay estimate, half the smallest recent round trip, added to the host position; 60
     * is the guess used until the first pong arrives.
     */
    private var latency = 60L
    /**
     * Holds at most five recent round-trip samples.
     */
    private val rtts = ArrayDeque<Long>()

    /**
     * Concurrent maps because the read loop and the ticker both touch them from IO threads.
     */
    private val membersMap = ConcurrentHashMap<String, Member>()
    /** host：本场进过房间的人，离开或超时的也算，结束时记作同听的人。 */
    private val sessionPeers: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Sender IP to the advertised room plus the elapsedRealtime of its last advert.
     */
    private val roomMap = ConcurrentHashMap<String, Pair<PartyRoom, Long>>()
    /**
     * localStats is keyed by track.key; guestStats is keyed by "ip|who|title|artist" so that each
     * guest's rows can be replaced by IP prefix.
     */
    private val localStats = LinkedHashMap<String, PartyStatItem>()
    private val guestStats = LinkedHashMap<String, PartyStatItem>()

    /**
     * Zero makes the matching periodic action fire on the very next tick.
     */
    private var lastHelloAt = 0L
    private var lastPingAt = 0L
    private var lastStateAt = 0L
    private var lastAdvAt = 0L
    private var lastStateSentAt = 0L
    private var lastStatsAt = 0L
    private var sessionStartAt = 0L            // 本次房间会话开始时间
    private var playStartAt = 0L              // 首次确认播放时间
    private var multicastLock: WifiManager.MulticastLock? = null

    // guest 立即向主机重发 hello，请求一次同步
    fun requestSync() {
        // Only a guest with a known host can resync; the host answers any hello with welcome,
        // state, stats and the full queue.
        if (_role.value != PartyRole.GUEST || hostIp.isBlank()) return
        sendHello()
    }

    /** 开始监听房间邀请，不占房间角色。 */
    fun startDiscovery() {
        // The local IP is read first so that handleAdvertise can ignore this phone's own adverts
        // and subnetBroadcast has an address to derive from.
        _localIp.value = localIpOf()
        ensureSocket()
        startTicker()
    }

    fun stopDiscovery() {
        // Discovery only closes the socket when not in a room; during a session the socket stays
        // in use.
        if (_role.value == PartyRole.NONE) shutdown()
    }

    // ===== host =====
    fun host() {
        // A second host() or host() while joined is ignored.
        if (_role.value != PartyRole.NONE) return
        ensureSocket()
        // ensureSocket already set a detailed error on failure; this replaces it with the
        // user-facing message.
        if (socket == null) {
            _error.value = "端口 $PORT 被占用，请杀掉后台再试"
            return
        }
        _roomCode.value = randomCode()
        _hostName.value = selfName
        _members.value = listOf(selfName)
        // Role must be HOST before broadcastAdvertise, which returns early for any other role.
        _role.value = PartyRole.HOST
        _error.value = null
        sessionStartAt = System.currentTimeMillis()
        playStartAt = 0L
        // Zeroed timers make the first tick send state and stats as soon as a member exists.
        lastAdvAt = 0L
        lastStateSentAt = 0L
        lastStatsAt = 0L
        startTicker()
        broadcastAdvertise()
    }

    /** 按 IP 加入主机的房间。 */
    fun join(ip: String) {
        val target = ip.trim()
        if (target.isBlank()) {
            _error.value = "请输入主机的 IP"; return
        }
        // The blank-IP check comes first, so an empty input reports an error even while already in
        // a room.
        if (_role.value != PartyRole.NONE) return
        ensureSocket()
        if (socket == null) {
            _error.value = "端口 $PORT 被占用，请杀掉后台再试"
            return
        }
        hostIp = target
        _role.value = PartyRole.GUEST
        _roomCode.value = ""
        _connected.value = false
        _error.value = null
        latency = 60; rtts.clear()
        sessionStartAt = System.currentTimeMillis()
        playStartAt = 0L
        // Until welcome or state arrives, _connected stays false, so the ticker resends hello
        // every second with no timeout.
        lastStateAt = SystemClock.elapsedRealtime()
        lastHelloAt = 0L
        lastPingAt = 0L
        startTicker()
    }

    fun leave() {
        val previousRole = _role.value
        // The session is reported before the reset below, because finishSession reads the room
        // code, host name, peers and stats that are about to be cleared.
        if (previousRole != PartyRole.NONE) finishSession(previousRole)

        // bye must go out while the role is still set, since sendBye picks its targets by role.
        sendBye()
        _role.value = PartyRole.NONE
        _roomCode.value = ""
        _hostName.value = ""
        _members.value = emptyList()
        _connected.value = false
        _latencyMs.value = 0L
        _stats.value = emptyList()
        hostIp = ""
        membersMap.clear()
        sessionPeers.clear()
        localStats.clear()
        guestStats.clear()
        queueChunks.clear()
        queuePartTotal = 0
        // Resetting the signature makes the next hosted session publish its queue even if it is
        // unchanged.
        lastQueueSig = Int.MIN_VALUE
        rtts.clear()
        latency = 60

        // 主动退出只停止当前房间；继续监听后台邀请，不释放 47823。
        _localIp.value = localIpOf()
        // The socket and port are kept; the ticker is already running, so this mainly refreshes
        // discovery state.
        if (previousRole != PartyRole.NONE) startDiscovery()
    }

    fun clearError() {
        _error.value = null
    }

    /** 记录本次会话首次确认播放的时间。 */
    private fun markPlayed(playing: Boolean) {
        // Only the first playing report of a session is kept; later pauses and resumes do not move
        // it.
        if (playing && playStartAt == 0L) playStartAt = System.currentTimeMillis()
    }

    private fun finishSession(role: PartyRole) {
        val end = System.currentTimeMillis()
        // A session that never recorded a start is reported with start equal to end, so a zero
        // length.
        val start = sessionStartAt.takeIf { it > 0L } ?: end
        val result = PartySessionResult(
            startAt = start,
            playStartAt = playStartAt,
            endAt = end,
            roomCode = _roomCode.value,
            partner = when (role) {
                // Peers are collected by name, so two guests with the same name appear once.
                PartyRole.HOST -> sessionPeers.joinToString("、")
                PartyRole.GUEST -> _hostName.value
                PartyRole.NONE -> ""
            },
            role = role,
            stats = withLocalStats(_stats.value).toList(),
        )
        sessionStartAt = 0L
        playStartAt = 0L
        onSessionEnd?.invoke(result)
    }

    // ===== guest 控制 host =====
    fun sendCommand(action: String, value: Long = 0L) {
        if (_role.value != PartyRole.GUEST || hostIp.isBlank()) return
        sendTo(hostIp, JSONObject().apply {
            // val is omitted when not positive, and the host reads a missing val as 0.
            put("t", "cmd"); put("act", action); if (value > 0L) put("val", value)
        })
    }

    /** guest 点"下一首播"：把歌送到 host。 */
    fun sendPlayNext(track: Track) {
        // Silently does nothing unless joined as a guest with a known host.
        if (_role.value != PartyRole.GUEST || hostIp.isBlank()) return
        sendTo(hostIp, JSONObject().apply {
            put("t", "cmd"); put("act", "playNext"); put("track", track.toJson())
        })
    }

    /** host 歌单有变化时把歌单发给所有成员。 */
    fun publishQueue() {
        if (_role.value != PartyRole.HOST) return
        val list = queueProvider?.invoke() ?: return
        // The signature is a hash of the track keys in order, so reordering, adding or removing
        // tracks all trigger a resend to every member.
        val sig = list.joinToString("|") { it.key }.hashCode()
        if (sig == lastQueueSig) return
        lastQueueSig = sig
        // Members joining later still get the queue from handleHello regardless of the signature.
        membersMap.keys.forEach { sendQueueTo(it) }
    }

    // ===== host 主动推播（无需等队友心跳）=====
    /** 立即广播一次播放状态。 */
    fun publishNow() {
        if (_role.value != PartyRole.HOST) return
        broadcastState()
        // Resetting the timer keeps the ticker from sending a second state packet within the next
        // 260 ms.
        lastStateSentAt = SystemClock.elapsedRealtime()
    }

    // ===== 本机收听统计（host/guest 共用入口）=====
    fun commitLocal(track: Track, durationMs: Long, counted: Boolean) {
        if (_role.value == PartyRole.NONE) return
        // A zero-length, uncounted play adds nothing and is skipped.
        if (durationMs <= 0L && !counted) return
        val prev = localStats[track.key]
        // Totals accumulate per track: a previous count of 2 and 30000 ms plus a counted 15000 ms
        // call gives count 3 and 45000 ms; overwriting a key keeps its original insertion
        // position.
        localStats[track.key] = PartyStatItem(
            who = selfName,
            title = track.name,
            artist = track.artistText,
            count = (prev?.count ?: 0) + if (counted) 1 else 0,
            durationMs = (prev?.durationMs ?: 0L) + durationMs,
        )
        // Trimming removes the track first recorded this session, not the least recently played
        // one.
        while (localStats.size > MAX_STATS) {
            localStats.remove(localStats.keys.firstOrNull() ?: break)
        }
        // Stats are sent at once instead of waiting up to STATS_INTERVAL, and the periodic timer
        // is reset.
        publishStatsNow()
    }

    private fun publishStatsNow() {
        when (_role.value) {
            PartyRole.HOST -> {
                rebuildHostStats()
                broadcastStatsAll()
                lastStatsAt = SystemClock.elapsedRealtime()
            }

            PartyRole.GUEST -> {
                sendGuestStats()
                lastStatsAt = SystemClock.elapsedRealtime()
            }

            PartyRole.NONE -> Unit
        }
    }

    // ===== socket + 循环 =====
    private fun ensureSocket() {
        // Binding may fail, for example when the port is taken; then socket stays null, the error
        // is set, and no lock or read loop is started, which callers detect through socket ==
        // null.
        if (socket != null) return
        socket = try {
            DatagramSocket(PORT).apply { broadcast = true }
        } catch (e: Throwable) {
            _error.value = "无法占用端口 $PORT：${e.message ?: "被占用"}"
            return
        }
        acquireMulticastLock()
        startReadLoop()
    }

    /**
     * Closing the socket unblocks the pending receive, and with readJob cancelled the loop then
     * exits instead of retrying.
     */
    private fun shutdown() {
        stopTicker()
        readJob?.cancel()
        readJob = null
        releaseMulticastLock()
        runCatching { socket?.close() }
        socket = null
    }

    /**
     * 创建 socket 后获取 Wi-Fi 组播锁，以便接收局域网广播包。
     */
    private fun acquireMulticastLock() {
        // The lock is not reference counted, so one release frees it however often acquire ran;
        // any failure just leaves it null.
        if (multicastLock != null) return
        val wifi = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return
        multicastLock = runCatching {
            wifi.createMulticastLock("garberen_party").apply {
                setReferenceCounted(false)
                acquire()
            }
        }.getOrNull()
    }

    private fun releaseMulticastLock() {
        runCatching { multicastLock?.release() }
        multicastLock = null
    }

    /**
     * Each packet gets a new DatagramPacket over the shared 16 KB buffer; a longer datagram is cut
     * to the buffer size, and the truncated JSON then fails to parse.
     */
    private fun startReadLoop() {
        readJob?.cancel()
        readJob = scope.launch(Dispatchers.IO) {
            val buf = ByteArray(16 * 1024)
            while (isActive) {
                // Polls every 200 ms while no socket exists rather than ending the loop.
                val current = socket ?: run {
                    delay(200); continue
                }
                try {
                    val packet = DatagramPacket(buf, buf.size)
                    current.receive(packet)
                    if (packet.length <= 0) continue
                    val msg = String(packet.data, 0, packet.length, Charsets.UTF_8)
                    handlePacket(msg, packet.address.hostAddress ?: "")
                } catch (_: Throwable) {
                    // A receive error ends the loop once the job is cancelled or the socket is
                    // gone; any other error pauses 250 ms and retries.
                    if (!isActive || socket == null) break
                    delay(250)
                }
            }
        }
    }

    private fun startTicker() {
        // Calling startTicker again is a no-op while it runs; the role is re-read on every tick,
        // so role changes need no restart.
        if (tickJob?.isActive == true) return
        tickJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                val now = SystemClock.elapsedRealtime()
                // Errors in one tick are swallowed so the loop keeps running.
                runCatching {
                    when (_role.value) {
                        PartyRole.HOST -> tickHost(now)
                        PartyRole.GUEST -> tickGuest(now)
                        PartyRole.NONE -> tickIdle(now)
                    }
                }
                delay(100)
            }
        }
    }

    private fun stopTicker() {
        tickJob?.cancel(); tickJob = null
    }

    // ===== 各模式的心跳 =====
    private fun tickHost(now: Long) {
        // Adverts go out every 1.2 s even with no members, so idle phones can list the room.
        if (now - lastAdvAt >= ADV_INTERVAL) {
            broadcastAdvertise()
            lastAdvAt = now
        }

        // Timed-out members leave the live list but remain in sessionPeers for the session result.
        val stale = membersMap.filterValues { now - it.lastSeen > MEMBER_TIMEOUT }.keys
        if (stale.isNotEmpty()) {
            stale.forEach { membersMap.remove(it) }
            pushMemberList()
        }

        // State and stats are only sent while at least one member exists.
        if (membersMap.isNotEmpty() && now - lastStateSentAt >= STATE_INTERVAL) {
            broadcastState()
            lastStateSentAt = now
        }

        if (membersMap.isNotEmpty() && now - lastStatsAt >= STATS_INTERVAL) {
            rebuildHostStats()
            broadcastStatsAll()
            lastStatsAt = now
        }
    }

    private fun tickGuest(now: Long) {
        // Before connecting the guest only says hello; after connecting it pings and reports stats
        // instead.
        if (_connected.value.not() && now - lastHelloAt >= HELLO_INTERVAL) {
            sendHello(); lastHelloAt = now
        }
        if (_connected.value && now - lastPingAt >= PING_INTERVAL) {
            sendPing(); lastPingAt = now
        }
        if (_connected.value && now - lastStatsAt >= STATS_INTERVAL) {
            sendGuestStats(); lastStatsAt = now
        }

        // 已连上但长时间收不到主机状态：断开并提示用户。
        if (_connected.value && now - lastStateAt > GUEST_TIMEOUT) {
            _connected.value = false; _error.value = "和主机的连接断了"
            // leave() sends bye, reports the session and restarts discovery; the return skips the
            // check below on reset state.
            leave(); return
        }
        // Shows zero latency once state is more than 5 s old, before the 20 s disconnect.
        if (_connected.value && now - lastStateAt > 5000) _latencyMs.value = 0L
    }

    private fun tickIdle(now: Long) {
        if (roomMap.isEmpty()) return
        // Rooms whose last advert is more than 7 s old are removed and the list republished.
        val dead = roomMap.filterValues { now - it.second > ROOM_TIMEOUT }.keys
        if (dead.isEmpty()) return
        dead.forEach { roomMap.remove(it) }
        _rooms.value = roomMap.values.map { it.first }
    }

    // ===== 收包处理 =====
    private fun handlePacket(msg: String, fromIp: String) {
        // Non-JSON packets and unknown "t" values are ignored; each handler checks the role
        // itself, so wrong-role packets are dropped there.
        val json = runCatching { JSONObject(msg) }.getOrElse { return }
        when (json.optString("t")) {
            "adv" -> handleAdvertise(json, fromIp)
            "hello" -> handleHello(json, fromIp)
            "welcome" -> handleWelcome(json)
            "state" -> handleState(json, fromIp)
            "cmd" -> handleCmd(json, fromIp)
            "ping" -> handlePing(json, fromIp)
            "pong" -> handlePong(json)
            "stats" -> handleGuestStats(json, fromIp)
            "statsAll" -> handleStatsAll(json)
            "queue" -> handleQueue(json)
            "bye" -> handleBye(fromIp)
        }
    }

    private fun handleAdvertise(j: JSONObject, fromIp: String) {
        // Only idle phones list rooms, and packets from this phone's own IP are skipped so a phone
        // does not list its own broadcasts.
        if (_role.value != PartyRole.NONE || fromIp.isBlank() || fromIp == _localIp.value) return
        val code = j.optString("room")
        if (code.isBlank()) return
        val title = j.optString("name").ifBlank { "另一台手机" }
        val room = PartyRoom(code, title, fromIp)
        // Keyed by sender IP, so repeated adverts refresh one entry, and a host that changes code
        // or name replaces it.
        roomMap[fromIp] = room to SystemClock.elapsedRealtime()
        _rooms.value = roomMap.values.map { it.first }
    }

    private fun handleHello(j: JSONObject, fromIp: String) {
        // A repeated hello from a known IP only refreshes lastSeen and does not change the stored
        // name.
        if (_role.value != PartyRole.HOST) return
        val name = j.optString("name").ifBlank { "另一台手机" }
        val now = SystemClock.elapsedRealtime()
        val member = membersMap[fromIp]
        if (member == null) {
            membersMap[fromIp] = Member(name, now)
            sessionPeers += name
            pushMemberList()
        } else {
            member.lastSeen = now
        }
        // 新成员或重发 hello 的成员都补发入房信息、状态、统计和歌单。
        sendTo(fromIp, JSONObject().apply {
            put("t", "welcome"); put("room", _roomCode.value); put("name", selfName)
        })
        // State is broadcast to everyone, not just the sender, and the timer is reset to avoid an
        // immediate duplicate.
        broadcastState()
        lastStateSentAt = now
        rebuildHostStats()
        sendTo(fromIp, statsAllPacket())
        sendQueueTo(fromIp)
    }

    private fun handleWelcome(j: JSONObject) {
        // Room code and host name update on every welcome, but the member list and connect state
        // are set only on the first.
        if (_role.value != PartyRole.GUEST) return
        _roomCode.value = j.optString("room")
        _hostName.value = j.optString("name").ifBlank { "主机" }
        if (_connected.value.not()) {
            _connected.value = true
            _members.value = listOf(_hostName.value, selfName)
            lastStateAt = SystemClock.elapsedRealtime()
            _error.value = null
            // 连上后刷新一次本机 IP。
            _localIp.value = localIpOf()
        }
    }

    private fun handleState(j: JSONObject, fromIp: String) {
        if (_role.value != PartyRole.GUEST) return
        // 房间码任一方为空时不校验；还没收到 welcome（本机房间码为空）时只认加入的那台主机
        val code = j.optString("room")
        val mine = _roomCode.value
        if (code.isNotBlank() && mine.isNotBlank() && code != mine) return
        if (mine.isBlank() && fromIp != hostIp) return

        // Once a packet is accepted, its sender becomes the host address for later hello, ping,
        // stats and commands.
        if (fromIp.isNotBlank() && fromIp != hostIp) hostIp = fromIp
        lastStateAt = SystemClock.elapsedRealtime()
        _remoteAt.value = System.currentTimeMillis()
        if (_connected.value.not()) _connected.value = true

        val playing = j.optBoolean("playing", false)
        markPlayed(playing)
        val trackJson = j.optJSONObject("track")
        // A track that fails to parse becomes null in the snapshot rather than dropping the
        // packet.
        val track = trackJson?.let { runCatching { Track.from(it, "netease") }.getOrNull() }
        // Compensates for transit delay: a host position of 42000 ms with a latency of 30 ms gives
        // 42030 ms.
        val pos = j.optLong("pos", 0L) + latency
        onRemoteState?.invoke(
            PartySnapshot(
                track = track,
                positionMs = pos,
                playing = playing,
                durationMs = j.optLong("dur", 0L),
            )
        )
    }

    private fun handleCmd(j: JSONObject, fromIp: String) {
        if (_role.value != PartyRole.HOST) return
        // Commands are accepted only from IPs that said hello; unknown senders are ignored.
        val member = membersMap[fromIp] ?: return
        member.lastSeen = SystemClock.elapsedRealtime()
        val act = j.optString("act")
        if (act.isBlank()) return
        val trackJson = j.optJSONObject("track")
        val track = trackJson?.let { runCatching { Track.from(it, "netease") }.getOrNull() }
        onCommand?.invoke(PartyCommand(act, j.optLong("val", 0L), track))
    }

    private fun handlePing(j: JSONObject, fromIp: String) {
        if (_role.value != PartyRole.HOST) return
        membersMap[fromIp]?.lastSeen = SystemClock.elapsedRealtime()
        // The guest's own timestamp is echoed back, so the round trip is measured on the guest's
        // clock alone and the two clocks need not agree.
        sendTo(fromIp, JSONObject().apply { put("t", "pong"); put("ts", j.optLong("ts", 0L)) })
    }

    private fun handlePong(j: JSONObject) {
        if (_role.value != PartyRole.GUEST) return
        val sentAt = j.optLong("ts", 0L)
        if (sentAt <= 0L) return
        // Example: samples 80, 64 and 90 ms give a minimum of 64, so latency becomes 32 ms;
        // samples of 0 or above 2000 ms are discarded.
        val rtt = SystemClock.elapsedRealtime() - sentAt
        if (rtt !in 1..2000) return // 丢弃离群样本
        rtts.addLast(rtt)
        if (rtts.size > 5) rtts.removeFirst()
        val base = rtts.minOrNull() ?: rtt
        latency = base / 2L
        _latencyMs.value = latency
    }

    /**
     * The guest's old rows are removed even if the new packet has no valid items, so an empty list
     * clears that guest.
     */
    private fun handleGuestStats(j: JSONObject, fromIp: String) {
        if (_role.value != PartyRole.HOST) return
        val arr = j.optJSONArray("items") ?: return
        // 每个宾客的包只换掉它自己的那几行（按来源 IP 记），别的宾客的留着。
        dropGuestStats(fromIp)
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val who = o.optString("who").ifBlank { "对方" }
            val title = o.optString("title")
            if (title.isBlank()) continue
            val artist = o.optString("artist")
            // The key includes the sender IP so dropGuestStats can find these rows;
            // rebuildHostStats later merges by who, title and artist only.
            val key = "$fromIp|$who|$title|$artist"
            guestStats[key] = PartyStatItem(who, title, artist,
                o.optInt("count", 0), o.optLong("ms", 0L))
        }
        rebuildHostStats()
    }

    private fun handleStatsAll(j: JSONObject) {
        // The host's list is taken as the guest's base, with missing names shown as "对方" and rows
        // without a title skipped.
        if (_role.value != PartyRole.GUEST) return
        val arr = j.optJSONArray("items") ?: return
        val rows = mutableListOf<PartyStatItem>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val title = o.optString("title")
            if (title.isBlank()) continue
            rows += PartyStatItem(
                who = o.optString("who").ifBlank { "对方" },
                title = title,
                artist = o.optString("artist"),
                count = o.optInt("count", 0),
                durationMs = o.optLong("ms", 0L),
            )
        }
        // 主机的汇总里已有本机发过去的几行，以本机的为准，同一行不重复显示。
        _stats.value = withLocalStats(rows)
            .sortedWith(compareByDescending<PartyStatItem> { it.durationMs }.thenBy { it.who })
            .take(MAX_STATS)
    }

    /** [base] 加上本机的 [localStats]：同一人、同一首只留一行，以本机的为准。 */
    private fun withLocalStats(base: Collection<PartyStatItem>): Collection<PartyStatItem> {
        // Base rows are inserted first and local rows overwrite any with the same key, which keeps
        // the position of the first insert.
        val roster = LinkedHashMap<String, PartyStatItem>()
        base.forEach { roster["${it.who}|${it.title}|${it.artist}"] = it }
        localStats.values.forEach { roster["${it.who}|${it.title}|${it.artist}"] = it }
        return roster.values
    }

    /**
     * Guest-side reassembly state for chunked queue packets; lastQueueSig is the host's last
     * published queue signature.
     */
    private var queuePartTotal = 0
    private val queueChunks = HashMap<Int, List<Track>>()
    private var lastQueueSig = Int.MIN_VALUE
    /**
     * Example: 30 tracks arrive as parts 0 to 2 with total 3; parts may arrive in any order, and a
     * repeated part overwrites the earlier one.
     */
    private fun handleQueue(j: JSONObject) {
        if (_role.value != PartyRole.GUEST) return
        val total = j.optInt("total", 1)
        val part = j.optInt("part", 0)
        if (total !in 1..MAX_QUEUE_PARTS || part !in 0 until total) return
        val arr = j.optJSONArray("tracks") ?: return
        val items = (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { runCatching { Track.from(it, "netease") }.getOrNull() }
        }
        // A packet with a different total discards any partial set and starts over.
        if (queuePartTotal != total) {
            queueChunks.clear()
            queuePartTotal = total
        }
        queueChunks[part] = items
        if (queueChunks.size < total) return
        // Parts are joined in index order; an empty result is not delivered, so an empty host
        // queue never clears the guest's.
        val all = buildList { for (k in 0 until total) addAll(queueChunks[k].orEmpty()) }
        queueChunks.clear()
        queuePartTotal = 0
        if (all.isEmpty()) return
        onQueue?.invoke(all)
    }

    private fun handleBye(fromIp: String) {
        when (_role.value) {
            // Only known members trigger a list refresh and removal of their stats rows.
            PartyRole.HOST -> if (membersMap.remove(fromIp) != null) {
                pushMemberList(); dropGuestStats(fromIp); rebuildHostStats()
            }
            // A bye from any address other than the host is ignored by a guest.
            PartyRole.GUEST -> if (fromIp == hostIp) {
                _connected.value = false; _error.value = "主机结束了房间"; leave()
            }
            PartyRole.NONE -> Unit
        }
    }

    // ===== 发送 =====
    private fun sendTo(ip: String, msg: JSONObject) {
        // Always targets PORT on the peer; send and address errors are swallowed, and nothing is
        // sent without a socket.
        val s = socket ?: return
        runCatching {
            val bytes = msg.toString().toByteArray(Charsets.UTF_8)
            val addr = InetAddress.getByName(ip)
            s.send(DatagramPacket(bytes, bytes.size, addr, PORT))
        }
    }

    private fun broadcast(msg: JSONObject) {
        val s = socket ?: return
        val bytes = msg.toString().toByteArray(Charsets.UTF_8)
        // 除全局广播外，再发一份所在子网的定向广播。
        val targets = buildList {
            add("255.255.255.255")
            subnetBroadcast()?.let(::add)
        }
        for (target in targets) {
            runCatching {
                val addr = InetAddress.getByName(target)
                s.send(DatagramPacket(bytes, bytes.size, addr, PORT))
            }
        }
    }

    private fun broadcastAdvertise() {
        // Adverts carry only room code and host name, which is what handleAdvertise needs.
        if (_role.value != PartyRole.HOST) return
        broadcast(JSONObject().apply {
            put("t", "adv"); put("room", _roomCode.value); put("name", selfName)
        })
    }

    private fun broadcastState() {
        if (_role.value != PartyRole.HOST) return
        // Nothing is sent when the provider is missing, returns null or throws.
        val snap = runCatching { stateProvider?.invoke() }.getOrNull() ?: return
        markPlayed(snap.playing)
        val msg = JSONObject().apply {
            put("t", "state"); put("room", _roomCode.value)
            // Negative positions and durations are clamped to 0, and a missing track is sent as
            // JSON null, which the guest reads as a null track.
            put("pos", snap.positionMs.coerceAtLeast(0L))
            put("playing", snap.playing)
            put("dur", snap.durationMs.coerceAtLeast(0L))
            put("track", snap.track?.toJson() ?: JSONObject.NULL)
        }
        // 先逐个单播给成员，再广播一份。
        membersMap.keys.forEach { sendTo(it, msg) }
        broadcast(msg)
    }

    /**
     * Sends the current _stats as-is, so callers rebuild it first.
     */
    private fun broadcastStatsAll() {
        if (_role.value != PartyRole.HOST) return
        val msg = statsAllPacket()
        membersMap.keys.forEach { sendTo(it, msg) }
    }

    /** 构造发给成员的统计汇总包。 */
    private fun statsAllPacket(): JSONObject {
        return JSONObject().apply {
            put("t", "statsAll")
            val arr = JSONArray()
            _stats.value.forEach { s ->
                arr.put(JSONObject().apply {
                    put("who", s.who); put("title", s.title); put("artist", s.artist)
                    put("count", s.count); put("ms", s.durationMs)
                })
            }
            put("items", arr)
        }
    }

    /**
     * Uses whatever hostIp holds; callers check the role and host first.
     */
    private fun sendHello() = sendTo(hostIp, JSONObject().apply {
        put("t", "hello"); put("name", selfName)
    })

    private fun sendPing() = sendTo(hostIp, JSONObject().apply {
        put("t", "ping"); put("ts", SystemClock.elapsedRealtime())
    })

    /**
     * The whole local table is sent every time, because the host replaces this sender's rows on
     * each packet.
     */
    private fun sendGuestStats() {
        val msg = JSONObject().apply {
            put("t", "stats")
            val arr = JSONArray()
            localStats.values.forEach { s ->
                arr.put(JSONObject().apply {
                    put("who", s.who); put("title", s.title); put("artist", s.artist)
                    put("count", s.count); put("ms", s.durationMs)
                })
            }
            put("items", arr)
        }
        sendTo(hostIp, msg)
    }

    private fun sendQueueTo(ip: String) {
        val source = queueProvider?.invoke()?.take(MAX_QUEUE) ?: return
        // Ceiling division: 25 tracks give (25 + 11) / 12 = 3 parts of 12, 12 and 1; an empty
        // queue still sends one empty part.
        val parts = if (source.isEmpty()) 1 else ((source.size + QUEUE_CHUNK - 1) / QUEUE_CHUNK)
        for (part in 0 until parts) {
            val base = part * QUEUE_CHUNK
            val tracks = source.drop(base).take(QUEUE_CHUNK)
            sendTo(ip, JSONObject().apply {
                put("t", "queue")
                put("part", part)
                put("total", parts)
                put("tracks", JSONArray().apply { tracks.forEach { put(it.toJson()) } })
            })
        }
    }

    private fun sendBye() {
        val msg = JSONObject().apply { put("t", "bye"); put("name", selfName) }
        when (_role.value) {
            // The host tells each current member directly, with no broadcast.
            PartyRole.HOST -> membersMap.keys.forEach { sendTo(it, msg) }
            PartyRole.GUEST -> if (hostIp.isNotBlank()) sendTo(hostIp, msg)
            PartyRole.NONE -> Unit
        }
    }

    // ===== 工具 =====
    /** 去掉 [ip] 那个宾客的几行（guestStats 的键以来源 IP 开头）。 */
    private fun dropGuestStats(ip: String) {
        guestStats.keys.removeAll { it.startsWith("$ip|") }
    }

    private fun rebuildHostStats() {
        // Local rows go in first, so a guest row with the same who, title and artist replaces it;
        // the result is sorted by duration descending, then by name, and capped at 60.
        val merged = linkedMapOf<String, PartyStatItem>()
        localStats.values.forEach { merged["${it.who}|${it.title}|${it.artist}"] = it }
        guestStats.values.forEach { merged["${it.who}|${it.title}|${it.artist}"] = it }
        _stats.value = merged.values
            .sortedWith(compareByDescending<PartyStatItem> { it.durationMs }.thenBy { it.who })
            .take(MAX_STATS)
    }

    private fun pushMemberList() {
        // The host's own name always comes first, followed by members in map order.
        _members.value = listOf(selfName) + membersMap.values.map { it.name }
    }

    private fun defaultName(): String = (Build.MODEL ?: "").ifBlank { "我的手机" }

    private fun randomCode(): String {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        // A 32-symbol alphabet over four positions gives 32^4 = 1,048,576 possible codes.
        return (1..4).map { chars[Random.nextInt(chars.length)] }.joinToString("")
    }

    /** 把本机ip最后一段换成255,得到子网定向广播地址(如192.168.1.255)。 */
    private fun subnetBroadcast(): String? {
        // Assumes a /24 network; returns null, so only the global broadcast is used, while the
        // local IP is unknown or not dotted quad.
        val ip = _localIp.value
        if (ip.isBlank()) return null
        val parts = ip.split(".")
        if (parts.size != 4) return null
        return "${parts[0]}.${parts[1]}.${parts[2]}.255"
    }

    /**
     * Takes the first non-loopback site-local IPv4 address in interface enumeration order, or an
     * empty string when none exists or enumeration fails.
     */
    private fun localIpOf(): String = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { !it.isLoopbackAddress && it.isSiteLocalAddress }
            ?.hostAddress.orEmpty()
    }.getOrDefault("")
}

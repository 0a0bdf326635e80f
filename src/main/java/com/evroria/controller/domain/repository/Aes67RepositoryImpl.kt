/*
 * Tracks audio devices found by UDP discovery and lets the caller read and change their
 * per-channel gain and mute over UDP commands. Every device lives as an immutable DeviceRuntime in
 * runtimeById, and each change to that map is made under the mutex and followed by
 * emitDevicesLocked, which rebuilds the sorted Device list published through the devices
 * StateFlow. start launches three loops on one IO scope: packets from discoveryService go to
 * upsertDiscovery, a sweep marks silent devices offline, and a poll re-reads values for expanded
 * online devices. Commands and reads go to port 9995 or 8999, chosen by the model's control path,
 * and the cached state changes only after the device confirms a write. Gain changes are queued per
 * device and sent by a throttled dispatcher job, while DMX1616P devices get their control address
 * from a separate broadcast probe whose result is cached.
 */
package com.evroria.controller.domain.repository

import android.content.Context
import com.evroria.controller.data.network.command.UdpCommandClient
import com.evroria.controller.data.network.command.UdpCommandResult
import com.evroria.controller.data.network.discovery.UdpDiscoveryService
import com.evroria.controller.data.network.protocol.CommandPayloads
import com.evroria.controller.data.network.protocol.DiscoveryPacket
import com.evroria.controller.data.network.protocol.JsonProtocolParser
import com.evroria.controller.domain.model.Channel
import com.evroria.controller.domain.model.Device
import com.evroria.controller.domain.model.DeviceSection
import com.evroria.controller.domain.model.DeviceStatus
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The Context is used only to build the default UdpDiscoveryService and is not kept as a field.
 */
class Aes67RepositoryImpl(
    context: Context,
    private val discoveryService: UdpDiscoveryService = UdpDiscoveryService(context),
    private val commandClient: UdpCommandClient = UdpCommandClient()
) : Aes67Repository {

    /**
     * Makes start launch the background loops once per instance; the shown code never resets it,
     * so later start calls return at once.
     */
    @Volatile
    private var started = false

    /**
     * Only emitDevicesLocked writes this, and it always writes a whole new sorted list, so
     * collectors never see a list that is half updated.
     */
    private val _devices = MutableStateFlow<List<Device>>(emptyList())
    override val devices: StateFlow<List<Device>>
        get() = _devices.asStateFlow()
    /**
     * True only while refresh runs, including its 900 ms wait.
     */
    private val _isRefreshing = MutableStateFlow(false)
    override val isRefreshing: StateFlow<Boolean>
        get() = _isRefreshing.asStateFlow()

    /**
     * SupervisorJob keeps one failing child, such as a gain dispatcher, from cancelling the
     * discovery, sweep and poll loops; IO suits the blocking socket calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards runtimeById, the gain maps and the DMX1616P cache. Methods copy what they need under
     * the lock, release it for UDP I/O, then lock again and re-read the latest runtime before
     * writing, so a slow device never blocks the others.
     */
    private val mutex = Mutex()

    /**
     * Insertion order is discovery order; the emitted list is sorted online first, then by name.
     */
    private val runtimeById = LinkedHashMap<String, DeviceRuntime>()
    /**
     * Wall-clock time of the last finished gain send for each device; a missing entry counts as 0,
     * so the first send is not delayed.
     */
    private val lastGainSentAtMs = mutableMapOf<String, Long>()
    /**
     * Holds one pending command per device, not per channel: a new setGain overwrites whatever is
     * waiting, even for another channel of the same device, so only the newest value is sent.
     */
    private val pendingGainByDevice = mutableMapOf<String, GainCommand>()
    /**
     * The running dispatcher job for each device; ensureGainDispatcher reuses it while it is
     * active.
     */
    private val gainDispatchJobByDevice = mutableMapOf<String, Job>()
    /**
     * Keyed by devId; it also stores blank entries for probes that found nothing, so a miss is not
     * probed again until it expires.
     */
    private val dmx1616pControlInfoByDeviceId = mutableMapOf<String, Dmx1616pControlInfo>()
    /**
     * Hits and misses older than this 60 s are probed again on the next discovery packet.
     */
    private val dmx1616pControlInfoTtlMs = 60_000L

    override fun start() {
        if (started) return
        started = true
        // Collection restarts when the discovery flow ends; after an exception the loop waits 1 s
        // first, and when the flow ends normally it collects again at once.
        scope.launch {
            while (isActive) {
                try {
                    discoveryService.discoveryFlow().collect(DiscoveryPacketCollector(this@Aes67RepositoryImpl))
                } catch (e: Exception) {
                    // Keep scanning running after transient socket/network failures.
                    delay(1_000)
                }
            }
        }

        // Runs once a second, so a device goes offline between 12 and about 13 s after its last
        // packet.
        scope.launch {
            while (isActive) {
                delay(1_000)
                sweepOfflineDevices()
            }
        }

        // Refreshes values of expanded online devices every 5 s; collapsed or offline devices are
        // not polled.
        scope.launch {
            while (isActive) {
                delay(5_000)
                pollExpandedOnlineDevices()
            }
        }
    }

    /**
     * Forgets every known device and the DMX1616P cache, so the list empties and fills again as
     * discovery packets arrive. It sends nothing itself; the 900 ms delay only keeps isRefreshing
     * true for that time. Pending gain commands and send times are left in place.
     */
    override suspend fun refresh() {
        _isRefreshing.value = true
        mutex.withLock {
            runtimeById.clear()
            dmx1616pControlInfoByDeviceId.clear()
            emitDevicesLocked()
        }
        delay(900)
        _isRefreshing.value = false
    }

    override suspend fun toggleExpanded(deviceId: String) {
        // Set inside the lock and read after it, so the decision uses the same runtime that was
        // toggled.
        var includeNames = false
        // The returns inside withLock leave toggleExpanded itself, because withLock is inline; the
        // lock is still released on the way out.
        val shouldExpand = mutex.withLock {
            val runtime = runtimeById[deviceId] ?: return
            if (runtime.status == DeviceStatus.Offline) return
            val modelPolicy = modelPolicyFor(runtime.discovery.model)
            if (!modelPolicy.expandable) return

            // Names are only requested when expanding a device whose names are not loaded yet.
            includeNames = !runtime.expanded && !runtime.namesLoaded
            // Stores and emits the toggled runtime; the block's value is the new expanded state.
            runtime.copy(expanded = !runtime.expanded).also {
                runtimeById[deviceId] = it
                emitDevicesLocked()
            }.expanded
        }

        // Collapsing needs no network traffic.
        if (!shouldExpand) {
            return
        }

        // Expanding loads values at once instead of waiting up to 5 s for the poll loop.
        fetchSnapshot(deviceId, includeNames = includeNames)
    }

    override suspend fun toggleMute(deviceId: String, sectionId: String, channelId: String) {
        // A malformed channel id is ignored silently.
        val channel = parseChannelId(channelId) ?: return
        // Only a snapshot is taken; the lock is released before the UDP request.
        val runtime = mutex.withLock { runtimeById[deviceId] } ?: return
        if (runtime.status == DeviceStatus.Offline) return
        val policy = modelPolicyFor(runtime.discovery.model)
        if (!policy.controllable) {
            return
        }
        // The target is the opposite of the cached state; a channel with no cached value counts as
        // unmuted, so its first toggle mutes it.
        val nextValue = if (channel.isInput) {
            !runtime.muteIn.getOrElse(channel.index) { false }
        } else {
            !runtime.muteOut.getOrElse(channel.index) { false }
        }
        // Each control path uses its own payload and port; DISCOVER_ONLY models get no command.
        val result = when (policy.controlPath) {
            ModelControlPath.VSND_PHY_9995 -> {
                val payload = if (channel.isInput) {
                    CommandPayloads.setPhyMuteRx(channel.index, nextValue)
                } else {
                    CommandPayloads.setPhyMuteTx(channel.index, nextValue)
                }
                commandClient.request(
                    ip = runtime.controlAddressOrIp(),
                    port = 9995,
                    payload = payload,
                )
            }

            ModelControlPath.GENERIC_8999 -> {
                val payload = if (channel.isInput) {
                    CommandPayloads.setMute(
                        inValues = mapOf(channel.index to nextValue),
                        outValues = emptyMap(),
                    )
                } else {
                    CommandPayloads.setMute(
                        inValues = emptyMap(),
                        outValues = mapOf(channel.index to nextValue),
                    )
                }
                commandClient.request(
                    ip = runtime.controlAddressOrIp(),
                    port = 8999,
                    payload = payload,
                )
            }

            ModelControlPath.DISCOVER_ONLY -> return
        }
        // A failed request or a reply that parseResult rejects leaves the cache and UI as they
        // were.
        if (result !is UdpCommandResult.Success) return
        val ok = JsonProtocolParser.parseResult(result.raw)
        if (!ok) return

        // The device may have been removed by refresh while the request was in flight; in that
        // case the result is dropped.
        mutex.withLock {
            val current = runtimeById[deviceId] ?: return
            val updated = if (channel.isInput) {
                current.copy(
                    muteIn = current.muteIn.updated(channel.index, nextValue),
                )
            } else {
                current.copy(
                    muteOut = current.muteOut.updated(channel.index, nextValue),
                )
            }
            runtimeById[deviceId] = updated
            emitDevicesLocked()
        }
    }

    override suspend fun toggleDeviceMuteAll(deviceId: String) {
        val initial = mutex.withLock { runtimeById[deviceId] } ?: return
        if (initial.status == DeviceStatus.Offline) return
        val policy = modelPolicyFor(initial.discovery.model)
        if (!policy.controllable) {
            return
        }
        // Without any known mute state, load it from the device first.
        val runtime = if (initial.muteIn.isEmpty() && initial.muteOut.isEmpty()) {
            fetchSnapshot(
                deviceId = deviceId,
                includeNames = false,
            )
            mutex.withLock { runtimeById[deviceId] } ?: return
        } else {
            initial
        }

        // Counts come from the fixed layout if the model has one, otherwise from the discovery
        // packet.
        val inCount = expectedChannelCount(runtime, true)
        val outCount = expectedChannelCount(runtime, false)
        // Pads or trims so the check covers exactly the expected channels. With inCount 4 and
        // muteIn [true, true] the state becomes [true, true, false, false], not all muted, so
        // nextValue is true and everything gets muted.
        val inState = runtime.muteIn.padToSize(inCount)
        val outState = runtime.muteOut.padToSize(outCount)
        // all on an empty list is true, so with both counts 0 the target becomes false (unmute).
        val allMutedNow = (inState + outState).all { it }
        val nextValue = !allMutedNow

        val applied = when (policy.controlPath) {
            ModelControlPath.VSND_PHY_9995 -> {
                // This path sends one command per channel; see setAllVsndPhyMute.
                setAllVsndPhyMute(
                    ip = runtime.controlAddressOrIp(),
                    inputCount = inCount,
                    outputCount = outCount,
                    target = nextValue,
                )
            }

            ModelControlPath.GENERIC_8999 -> {
                // This path sets every input and output in a single request.
                val payload = CommandPayloads.setMute(
                    inValues = (0 until inCount).associateWith { nextValue },
                    outValues = (0 until outCount).associateWith { nextValue },
                )
                val result = commandClient.request(
                    ip = runtime.controlAddressOrIp(),
                    port = 8999,
                    payload = payload,
                )
                result is UdpCommandResult.Success && JsonProtocolParser.parseResult(result.raw)
            }

            ModelControlPath.DISCOVER_ONLY -> {
                return
            }
        }

        // On failure nothing is cached, even if some per-channel commands already took effect.
        if (!applied) {
            return
        }

        mutex.withLock {
            val current = runtimeById[deviceId] ?: return
            // Writes full lists sized to the expected counts, which also drops any extra entries a
            // snapshot had stored.
            runtimeById[deviceId] = current.copy(
                muteIn = MutableList(inCount) { nextValue },
                muteOut = MutableList(outCount) { nextValue },
            )
            emitDevicesLocked()
        }
    }

    override suspend fun setGain(deviceId: String, sectionId: String, channelId: String, db: Int) {
        val ref = parseChannelId(channelId) ?: return
        // Keeps values within -60..12 dB, so 20 is sent as 12 and -80 as -60.
        val clampedDb = db.coerceIn(-60, 12)

        // Offline status is not checked here or in sendGainNow.
        val runtime = mutex.withLock { runtimeById[deviceId] } ?: return
        val policy = modelPolicyFor(runtime.discovery.model)
        if (!policy.controllable) return

        // Replaces any command still waiting for this device; the dispatcher sends only the
        // newest.
        mutex.withLock {
            pendingGainByDevice[deviceId] = GainCommand(
                deviceId = deviceId,
                isInput = ref.isInput,
                index = ref.index,
                value = clampedDb,
            )
        }
        ensureGainDispatcher(deviceId)
    }

    // Sends at most one gain command per device every 334 ms, always the latest pending value.
    private fun ensureGainDispatcher(deviceId: String) {
        // A running job will pick up the command just stored, so no second job is started.
        val existing = gainDispatchJobByDevice[deviceId]
        if (existing != null && existing.isActive) return

        gainDispatchJobByDevice[deviceId] = scope.launch {
            while (isActive) {
                val pending = mutex.withLock { pendingGainByDevice[deviceId] }
                // Nothing waiting: the job ends and the next setGain launches a new one.
                if (pending == null) {
                    return@launch
                }

                val now = System.currentTimeMillis()
                val lastSentAt = mutex.withLock { lastGainSentAtMs[deviceId] ?: 0L }
                // If the last send finished 100 ms ago, this waits 234 ms; if there was none,
                // lastSentAt is 0, the result is negative and is raised to 0.
                val delayMs = (334L - (now - lastSentAt)).coerceAtLeast(0)
                if (delayMs > 0) {
                    delay(delayMs)
                }

                // Taken after the wait, so a value set during the delay replaces the older one; if
                // it is gone the loop goes round and ends at the null check.
                val nextCommand = mutex.withLock { pendingGainByDevice.remove(deviceId) } ?: continue
                sendGainNow(nextCommand)
                // Stamped after sendGainNow returns, so the 334 ms gap runs from the end of the
                // previous request, not its start.
                mutex.withLock { lastGainSentAtMs[deviceId] = System.currentTimeMillis() }
            }
        }
    }

    private suspend fun sendGainNow(command: GainCommand) {
        // The runtime is read again at send time, so a device removed since setGain is skipped.
        val runtime = mutex.withLock { runtimeById[command.deviceId] } ?: return
        val policy = modelPolicyFor(runtime.discovery.model)
        if (!policy.controllable) return

        val result = when (policy.controlPath) {
            ModelControlPath.VSND_PHY_9995 -> {
                val payload = if (command.isInput) {
                    CommandPayloads.setPhyGainDbRx(command.index, command.value)
                } else {
                    CommandPayloads.setPhyGainDbTx(command.index, command.value)
                }
                commandClient.request(
                    ip = runtime.controlAddressOrIp(),
                    port = 9995,
                    payload = payload,
                )
            }

            ModelControlPath.GENERIC_8999 -> {
                val payload = if (command.isInput) {
                    CommandPayloads.setGainDb(inValues = mapOf(command.index to command.value), outValues = emptyMap())
                } else {
                    CommandPayloads.setGainDb(inValues = emptyMap(), outValues = mapOf(command.index to command.value))
                }
                commandClient.request(
                    ip = runtime.controlAddressOrIp(),
                    port = 8999,
                    payload = payload,
                )
            }

            ModelControlPath.DISCOVER_ONLY -> return
        }

        // Only a confirmed write updates the cached gain; on failure the UI keeps its old level.
        if (result !is UdpCommandResult.Success) return
        val ok = JsonProtocolParser.parseResult(result.raw)
        if (!ok) return

        mutex.withLock {
            // Writes onto the latest runtime so a snapshot stored meanwhile is not lost.
            val latest = runtimeById[command.deviceId] ?: return
            val updated = if (command.isInput) {
                latest.copy(
                    gainIn = latest.gainIn.updated(command.index, command.value),
                )
            } else {
                latest.copy(
                    gainOut = latest.gainOut.updated(command.index, command.value),
                )
            }
            runtimeById[command.deviceId] = updated
            emitDevicesLocked()
        }
    }

    // Records one discovery packet: a new device is added, a known one is refreshed and online.
    internal suspend fun upsertDiscovery(packet: DiscoveryPacket) {
        // Models are compared in lower case; xeb32 packets are dropped, so those devices never
        // appear.
        val normalizedModel = packet.model.lowercase()
        if (normalizedModel == "xeb32") {
            return
        }

        // Only dmx1616p devices are probed. The probe runs before the lock is taken and, when the
        // cache is stale, can hold this call for about 2 s.
        val dmx1616pInfo = when (normalizedModel) {
            "dmx1616p" -> resolveDmx1616pControlInfo(packet)
            else -> null
        }

        val now = System.currentTimeMillis()
        mutex.withLock {
            val existing = runtimeById[packet.devId]
            // dmx1616p always shows the packet name; other models keep the name from their first
            // packet until refresh clears them.
            val displayName = when (normalizedModel) {
                "dmx1616p" -> packet.name
                else -> existing?.displayName ?: packet.name
            }

            // For dmx1616p the probed IP wins, then the probed control name, then the earlier
            // address; blank cached miss entries are skipped. For other models dmx1616pInfo is
            // null, so the earlier address stays (null for a new device, which makes
            // controlAddressOrIp use the packet IP).
            val controlAddress = when (normalizedModel) {
                "dmx1616p" ->
                    dmx1616pInfo?.controlIp?.takeIf { it.isNotBlank() }
                        ?: dmx1616pInfo?.controlAddress?.takeIf { it.isNotBlank() }
                        ?: existing?.controlAddress
                else ->
                    dmx1616pInfo?.controlAddress?.takeIf { it.isNotBlank() }
                        ?: existing?.controlAddress
            }

            // copy keeps expanded state, gains, mutes and names, so a new packet only refreshes
            // identity, address and liveness.
            runtimeById[packet.devId] = if (existing == null) {
                DeviceRuntime(
                    discovery = packet,
                    lastSeenMs = now,
                    status = DeviceStatus.Online,
                    displayName = displayName,
                    controlAddress = controlAddress,
                    displayIp = packet.ip
                )
            } else {
                existing.copy(
                    discovery = packet,
                    lastSeenMs = now,
                    status = DeviceStatus.Online,
                    displayName = displayName,
                    controlAddress = controlAddress,
                    displayIp = packet.ip
                )
            }
            emitDevicesLocked()
        }
    }

    /**
     * Status comes only from lastSeenMs: a device last seen 12 001 ms ago becomes Offline, one
     * seen within 12 000 ms is Online.
     */
    private suspend fun sweepOfflineDevices() {
        val now = System.currentTimeMillis()
        var changed = false
        mutex.withLock {
            // Replacing the value of an existing key is not a structural change to the
            // LinkedHashMap, so writing during forEach does not break the iteration.
            runtimeById.forEach { (id, runtime) ->
                val nextStatus = if (now - runtime.lastSeenMs > 12_000) {
                    DeviceStatus.Offline
                } else {
                    DeviceStatus.Online
                }
                if (nextStatus != runtime.status) {
                    runtimeById[id] = runtime.copy(status = nextStatus)
                    changed = true
                }
            }
            // Emits only when at least one status changed.
            if (changed) emitDevicesLocked()
        }
    }

    private suspend fun pollExpandedOnlineDevices() {
        // The ids are collected under the lock, and the devices are fetched one at a time after it
        // is released.
        val deviceIds = mutex.withLock {
            runtimeById.values
                .filter { it.expanded && it.status == DeviceStatus.Online }
                .map { it.discovery.devId }
        }
        for (deviceId in deviceIds) {
            // Passing false still loads names for a device whose names were never loaded, because
            // fetchSnapshot checks namesLoaded too.
            fetchSnapshot(deviceId, includeNames = false)
        }
    }

    // Reads the device's batch values, converts them to gains and mute flags,
    // resolves channel names and stores the updated runtime.
    private suspend fun fetchSnapshot(deviceId: String, includeNames: Boolean) {
        val runtime = mutex.withLock { runtimeById[deviceId] } ?: return
        if (runtime.status == DeviceStatus.Offline) return
        val policy = modelPolicyFor(runtime.discovery.model)
        if (!policy.controllable) return

        // If any of the four batch reads fails the method returns and stores nothing, so the cache
        // never mixes new and old lists.
        val (analogInGains, analogOutGains, analogInMutes, analogOutMutes) = when (policy.controlPath) {
            ModelControlPath.VSND_PHY_9995 -> {
                val ip = runtime.controlAddressOrIp()
                val ig = fetchBatchValues(ip, 9995, "getAllPhyGainDbRx") ?: return
                val og = fetchBatchValues(ip, 9995, "getAllPhyGainDbTx") ?: return
                val im = fetchBatchValues(ip, 9995, "getAllPhyMuteRx") ?: return
                val om = fetchBatchValues(ip, 9995, "getAllPhyMuteTx") ?: return
                Quad(ig, og, im, om)
            }
            ModelControlPath.GENERIC_8999 -> {
                val ip = runtime.controlAddressOrIp()
                val ig = fetchBatchValues(ip, 8999, "getGainDbBatchIn") ?: return
                val og = fetchBatchValues(ip, 8999, "getGainDbBatchOut") ?: return
                val im = fetchBatchValues(ip, 8999, "getMuteBatchIn") ?: return
                val om = fetchBatchValues(ip, 8999, "getMuteBatchOut") ?: return
                Quad(ig, og, im, om)
            }
            ModelControlPath.DISCOVER_ONLY -> return
        }
        // Values are parsed as decimals, rounded and clamped: "-3.6" gives -4, "15.2" gives 12,
        // and text that does not parse gives 0.
        val igOk = analogInGains.map { it.toDoubleOrNull()?.roundToInt()?.coerceIn(-60, 12) ?: 0 }
        val ogOk = analogOutGains.map { it.toDoubleOrNull()?.roundToInt()?.coerceIn(-60, 12) ?: 0 }
        // Only the exact string "1" counts as muted; any other value is read as unmuted.
        val imOk = analogInMutes.map { it == "1" }
        val omOk = analogOutMutes.map { it == "1" }

        val names = when (policy.controlPath) {
            // This path reads no names from the device; the name count is the larger of the
            // discovered count and the number of values, so phyChNumRx 2 with 4 values yields 4
            // default names.
            ModelControlPath.VSND_PHY_9995 -> ChannelNames(
                analogIn = buildDefaultNames("ANALOG IN", runtime.discovery.phyChNumRx.coerceAtLeast(igOk.size), emptyMap()),
                analogOut = buildDefaultNames("ANALOG OUT", runtime.discovery.phyChNumTx.coerceAtLeast(ogOk.size), emptyMap()),
                networkIn = emptyList(),
                networkOut = emptyList()
            )
            ModelControlPath.GENERIC_8999 -> {
                // Names are fetched again only when asked for or never loaded; otherwise the
                // stored names are reused.
                if (includeNames || !runtime.namesLoaded) {
                    fetchOrBuildNames(runtime.discovery, runtime.controlAddressOrIp())
                } else {
                    ChannelNames(
                        runtime.analogInNames,
                        runtime.analogOutNames,
                        runtime.networkInNames,
                        runtime.networkOutNames
                    )
                }
            }
            ModelControlPath.DISCOVER_ONLY -> return
        }
        mutex.withLock {
            val latest = runtimeById[deviceId] ?: return
            // Replaces all value lists at once and sets namesLoaded on both paths.
            runtimeById[deviceId] = latest.copy(
                gainIn = igOk,
                gainOut = ogOk,
                muteIn = imOk,
                muteOut = omOk,
                analogInNames = names.analogIn,
                analogOutNames = names.analogOut,
                networkInNames = names.networkIn,
                networkOutNames = names.networkOut,
                namesLoaded = true
            )
            emitDevicesLocked()
        }
    }

    /**
     * Resolve DMX1616P control info by send/receive UDP broadcast probe.
     *
     * Flow:
     * 1) Return the cached entry for the device id while it is younger than the TTL.
     * 2) Otherwise probe; a hit is cached with the current time and returned.
     * 3) A miss is cached as a blank entry and null is returned.
     */
    private suspend fun resolveDmx1616pControlInfo(discovery: DiscoveryPacket): Dmx1616pControlInfo? {
        val now = System.currentTimeMillis()
        val cached = mutex.withLock { dmx1616pControlInfoByDeviceId[discovery.devId] }
        // Blank miss entries pass this test too, so a failed probe is not repeated for 60 s.
        if (cached != null && now - cached.resolvedAtMs < dmx1616pControlInfoTtlMs) {
            return cached
        }

        val discovered = discoverDmx1616pControlInfo(discovery)
        if (discovered != null) {
            // The time stamp is taken before the probe, so the TTL counts from the start of the
            // probe.
            val cachedResult = discovered.copy(resolvedAtMs = now)
            mutex.withLock {
                dmx1616pControlInfoByDeviceId[discovery.devId] = cachedResult
            }
            return cachedResult
        }

        mutex.withLock {
            dmx1616pControlInfoByDeviceId[discovery.devId] = Dmx1616pControlInfo("", "", "", now)
        }
        return null
    }

    /**
     * Perform one UDP broadcast discovery probe at runtime via socket send/receive.
     *
     * Flow:
     * - Send "AreYouDigisynLink?" to 255.255.255.255:9999.
     * - Listen on local port 9999 for up to [timeoutMs].
     * - Require board_model=dmx1616p (case-insensitive) and hostname suffix == device id suffix.
     * - Use the hostname prefix (or the first reported ip) as control name.
     */
    private suspend fun discoverDmx1616pControlInfo(discovery: DiscoveryPacket): Dmx1616pControlInfo? {
        // Takes the part after the last '-', in lower case: "x-AB12" gives "ab12"; an id with no
        // '-' gives "" and no probe is sent.
        val targetSuffix = discovery.devId.substringAfterLast("-", "").lowercase()
        if (targetSuffix.isBlank()) return null

        val timeoutMs = 2_000
        val sendSocket = try {
            // One socket bound to local port 9999 both sends and receives; if the port cannot be
            // bound, for example by a probe already running, this returns null.
            DatagramSocket(9999)
        } catch (_: Exception) {
            return null
        }
        return try {
            sendSocket.broadcast = true
            // The 500 ms receive timeout lets the loop check the 2 s deadline between replies.
            sendSocket.soTimeout = 500
            val probePayload = "AreYouDigisynLink?".toByteArray(Charsets.UTF_8)
            val broadcastAddress = InetAddress.getByName("255.255.255.255")
            sendSocket.send(DatagramPacket(probePayload, probePayload.size, broadcastAddress, 9999))

            val receiveBuffer = ByteArray(2048)
            val endAtMs = System.currentTimeMillis() + timeoutMs
            // Replies from other boards or other devices are skipped and listening continues until
            // the deadline.
            while (System.currentTimeMillis() < endAtMs) {
                val packet = DatagramPacket(receiveBuffer, receiveBuffer.size)
                try {
                    sendSocket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    continue
                }

                // Only the received length is decoded, so bytes left in the reused buffer from an
                // earlier reply are ignored.
                val raw = String(packet.data, 0, packet.length, Charsets.UTF_8)
                val parsed = parseDmx1616pReply(raw) ?: continue
                if (!parsed.boardModel.equals("dmx1616p", ignoreCase = true)) continue
                // The device is matched only by the id suffix, which must equal the hostname
                // suffix after the last '-'.
                if (parsed.hostnameSuffix != targetSuffix) continue

                val resolvedControlName = parsed.controlName.ifBlank { parsed.replyIps.firstOrNull().orEmpty() }
                if (resolvedControlName.isBlank()) continue

                // The reply's source address is preferred over the IPs listed in its body.
                val responseIp = packet.address.hostAddress
                    ?: parsed.replyIps.firstOrNull()
                    ?: continue

                // resolvedAtMs stays 0 here; resolveDmx1616pControlInfo stamps it.
                return Dmx1616pControlInfo(
                    displayName = parsed.hostname,
                    controlAddress = resolvedControlName,
                    controlIp = responseIp,
                    resolvedAtMs = 0L,
                )
            }
            null
        } catch (_: Exception) {
            null
        } finally {
            // Closing in finally frees port 9999 for the next probe on every exit path.
            sendSocket.close()
        }
    }

    private fun parseDmx1616pReply(raw: String): ParsedDmx1616pReply? {
        val kvMap = mutableMapOf<String, String>()
        val ipList = mutableListOf<String>()
        // Reads "key=value" lines after removing carriage returns; lines with no '=' are skipped,
        // and only the first '=' splits, so a value may itself contain '='.
        raw.trim().replace("\r", "").split("\n").forEach { line ->
            val item = line.trim()
            if (!item.contains("=")) return@forEach
            val parts = item.split("=", limit = 2)
            if (parts.size != 2) return@forEach
            val key = parts[0].trim()
            val value = parts[1].trim()
            // Every ip line is kept, in order, without any part after '/'; for any other key
            // repeated in the reply the last value wins.
            if (key == "ip") {
                val pureIp = value.substringBefore("/").trim()
                if (pureIp.isNotBlank()) ipList.add(pureIp)
            } else {
                kvMap[key] = value
            }
        }
        // A reply without board_model or hostname is not a usable answer.
        val boardModel = kvMap["board_model"] ?: return null
        val hostname = kvMap["hostname"] ?: return null
        val hostnameSuffix = hostname.substringAfterLast("-", "").lowercase()
        if (hostnameSuffix.isBlank()) return null
        // For "ab-cd-12" the suffix is "12" and the control name "ab"; a hostname starting with
        // '-' has a blank prefix and keeps the whole hostname.
        val hostnamePrefix = hostname.substringBefore("-").ifBlank { hostname }
        return ParsedDmx1616pReply(
            boardModel = boardModel,
            hostname = hostname,
            controlName = hostnamePrefix,
            hostnameSuffix = hostnameSuffix,
            replyIps = ipList,
        )
    }

    /**
     * Fetch one complete batch list from the control service by idnext loop.
     */
    private suspend fun fetchBatchValues(
        controlIp: String,
        controlPort: Int,
        op: String,
    ): List<String>? {
        val merged = mutableListOf<String>()
        var idnext = 0
        var safety = 0
        while (true) {
            // The first request asks from id 0; each reply gives the id to ask for next.
            val request = CommandPayloads.getBatch(op, idnext)
            // Any failed request or unparseable page makes the whole read null, unlike
            // fetchNameMap, which keeps partial results.
            val payload = (commandClient.request(controlIp, controlPort, request) as? UdpCommandResult.Success)
                ?.raw ?: return null

            val parsed = JsonProtocolParser.parseBatchArray(payload, op) ?: return null
            merged.addAll(parsed.arr)

            // A reply whose idNext equals the requested id marks the end: asking 0 gets idNext 32,
            // asking 32 gets 32, then stop.
            if (parsed.idNext == idnext) {
                break
            }

            idnext = parsed.idNext
            safety += 1
            // After 64 pages the values gathered so far are returned as if complete.
            if (safety >= 64) {
                break
            }
        }
        return merged
    }

    /**
     * Channel names are fetched on port 9995 with
     * getAllChNameRx, getAllChNameTx, getAllPhyChNameRx, getAllPhyChNameTx.
     */
    private suspend fun fetchOrBuildNames(discovery: DiscoveryPacket, commandIp: String): ChannelNames {
        // Names are always read on port 9995, even for devices whose values use 8999; each call
        // yields an empty or partial map on failure, and defaults fill the gaps.
        val fetchedNetRx = fetchNameMap(commandIp, 9995, "getAllChNameRx")
        val fetchedNetTx = fetchNameMap(commandIp, 9995, "getAllChNameTx")
        val fetchedPhyRx = fetchNameMap(commandIp, 9995, "getAllPhyChNameRx")
        val fetchedPhyTx = fetchNameMap(commandIp, 9995, "getAllPhyChNameTx")

        // The counts come from the discovery packet, so fetched names with ids at or past the
        // count are dropped; count 2 with {0: "Mic"} gives ["Mic", "ANALOG IN 2"].
        val analogIn = buildDefaultNames("ANALOG IN", discovery.phyChNumRx, fetchedPhyRx)
        val analogOut = buildDefaultNames("ANALOG OUT", discovery.phyChNumTx, fetchedPhyTx)
        val networkIn = buildDefaultNames("NETWORK IN", discovery.chNumRx, fetchedNetRx)
        val networkOut = buildDefaultNames("NETWORK OUT", discovery.chNumTx, fetchedNetTx)

        return ChannelNames(
            analogIn = analogIn,
            analogOut = analogOut,
            networkIn = networkIn,
            networkOut = networkOut,
        )
    }

    // Pages through the device's name table: each reply carries the id to request next,
    // and paging stops when that id repeats, on any failure, or after 64 batches.
    private suspend fun fetchNameMap(
        ip: String,
        port: Int,
        op: String,
    ): Map<Int, String> {
        // Keyed by the reply's channel id; a repeated id keeps its last name.
        val out = linkedMapOf<Int, String>()
        var idx = 0
        var guard = 0
        while (guard < 64) {
            val cmd = CommandPayloads.getBatch(op, idx)
            val res = commandClient.request(ip, port, cmd)
            // A failed page keeps the names already gathered instead of discarding them.
            if (res !is UdpCommandResult.Success) return out
            val parsed = JsonProtocolParser.parseNameBatch(res.raw, op) ?: return out
            for (entry in parsed.arr) {
                out[entry.id] = entry.name
            }
            if (parsed.idNext == idx) break
            idx = parsed.idNext
            guard++
        }
        return out
    }

    private fun buildDefaultNames(prefix: String, count: Int, custom: Map<Int, String>): List<String> {
        // Names are 1-based for display while ids stay 0-based; a count of 0 or less gives an
        // empty list.
        return (0 until count).map { ch -> custom[ch] ?: "$prefix ${ch + 1}" }
    }

    /**
     * Callers must hold the mutex; every device is converted again on each call.
     */
    private fun emitDevicesLocked() {
        val list = runtimeById.values
            .sortedWith(DeviceDisplayNameComparator(DeviceOfflineComparator()))
            .map { toUiDevice(it) }
        _devices.value = list
    }

    private fun toUiDevice(runtime: DeviceRuntime): Device {
        val policy = modelPolicyFor(runtime.discovery.model)
        val modelLayout = modelFixedLayoutFor(runtime.discovery.model)
        val sections = when (policy.controlPath) {
            ModelControlPath.VSND_PHY_9995 -> buildAnalogSectionsOnly(runtime)
            ModelControlPath.GENERIC_8999 -> {
                when {
                    // usb2d is checked before the fixed-layout lookup, so it always uses its own
                    // layout.
                    runtime.discovery.model.equals("usb2d", ignoreCase = true) -> buildUsb2dSections(runtime)
                    modelLayout != null -> runtime.buildFixedLayoutSections(modelLayout)
                    else -> runtime.buildGenericSections()
                }
            }
            ModelControlPath.DISCOVER_ONLY -> emptyList()
        }
        return Device(
            id = runtime.discovery.devId,
            name = runtime.displayName,
            ip = runtime.displayIp,
            status = runtime.status,
            sections = sections,
            expanded = runtime.expanded && policy.expandable,
            expandable = policy.expandable,
            controllable = policy.controllable,
            showDeviceMuteButton = policy.showDeviceMuteButton,
        )
    }

    private fun buildAnalogSectionsOnly(runtime: DeviceRuntime): List<DeviceSection> {
        // Uses the largest of the discovered count and the reply lengths, so channels reported
        // beyond the discovery count are still shown; channels with no value show unmuted at 0 dB.
        val inCount = maxOf(runtime.discovery.phyChNumRx, runtime.gainIn.size, runtime.muteIn.size)
        val outCount = maxOf(runtime.discovery.phyChNumTx, runtime.gainOut.size, runtime.muteOut.size)
        val inputs = (0 until inCount).map { ch ->
            Channel(
                id = "in:$ch",
                name = runtime.analogInNames.getOrNull(ch) ?: "ANALOG IN ${ch + 1}",
                muted = runtime.muteIn.getOrElse(ch) { false },
                levelDb = runtime.gainIn.getOrElse(ch) { 0 },
            )
        }
        val outputs = (0 until outCount).map { ch ->
            Channel(
                id = "out:$ch",
                name = runtime.analogOutNames.getOrNull(ch) ?: "ANALOG OUT ${ch + 1}",
                muted = runtime.muteOut.getOrElse(ch) { false },
                levelDb = runtime.gainOut.getOrElse(ch) { 0 },
            )
        }
        return buildList {
            if (inputs.isNotEmpty()) add(DeviceSection("analog-in", "ANALOG IN", inputs))
            if (outputs.isNotEmpty()) add(DeviceSection("analog-out", "ANALOG OUT", outputs))
        }
    }

    private fun buildUsb2dSections(runtime: DeviceRuntime): List<DeviceSection> {
        // The combined lists start with chNumRx network channels, capped by the shorter of the
        // gain and mute lists, so before any snapshot the lists are empty and no channels are
        // built.
        val inCh = runtime.discovery.chNumRx.coerceAtMost(minOf(runtime.gainIn.size, runtime.muteIn.size))
        val inPhy = splitUsbChannelCount(minOf(runtime.gainIn.size, runtime.muteIn.size), inCh)
        val outCh = runtime.discovery.chNumTx.coerceAtMost(minOf(runtime.gainOut.size, runtime.muteOut.size))
        val outPhy = splitUsbChannelCount(minOf(runtime.gainOut.size, runtime.muteOut.size), outCh)

        val networkIn = (0 until inCh).map { ch ->
            Channel("in:$ch", runtime.networkInNames.getOrNull(ch) ?: "NETWORK IN ${ch + 1}", runtime.muteIn.getOrElse(ch) { false }, runtime.gainIn.getOrElse(ch) { 0 })
        }
        // USB channels follow the network ones in the combined list, so USB input 0 has id
        // "in:<inCh>" but takes its name from analogInNames[0].
        val usbIn = (0 until inPhy).map { ph ->
            val phyIdx = inCh + ph
            Channel("in:$phyIdx", runtime.analogInNames.getOrNull(ph) ?: "USB IN ${ph + 1}", runtime.muteIn.getOrElse(phyIdx){false}, runtime.gainIn.getOrElse(phyIdx){0})
        }
        val networkOut = (0 until outCh).map { ch ->
            Channel("out:$ch", runtime.networkOutNames.getOrNull(ch) ?: "NETWORK OUT ${ch + 1}", runtime.muteOut.getOrElse(ch) { false }, runtime.gainOut.getOrElse(ch) { 0 })
        }
        val usbOut = (0 until outPhy).map { ph ->
            val phyIdx = outCh + ph
            Channel("out:$phyIdx", runtime.analogOutNames.getOrNull(ph) ?: "USB OUT ${ph + 1}", runtime.muteOut.getOrElse(phyIdx){false}, runtime.gainOut.getOrElse(phyIdx){0})
        }

        // Network sections come before USB sections; empty sections are left out.
        return buildList {
            if (networkIn.isNotEmpty()) add(DeviceSection("network-in", "NETWORK IN", networkIn))
            if (networkOut.isNotEmpty()) add(DeviceSection("network-out", "NETWORK OUT", networkOut))
            if (usbIn.isNotEmpty()) add(DeviceSection("usb-in", "USB IN", usbIn))
            if (usbOut.isNotEmpty()) add(DeviceSection("usb-out", "USB OUT", usbOut))
        }
    }

    private fun DeviceRuntime.buildFixedLayoutSections(
        layout: ModelFixedLayout
    ): List<DeviceSection> {
        // Combined indices run analog, then network, then USB: with analogIn 2 and networkIn 4,
        // network input 0 is "in:2" and USB input 0 is "in:6".
        val analogInChannels = (0 until layout.analogIn).map { index ->
            Channel(
                id = "in:$index",
                name = analogInNames.getOrElse(index) { "ANALOG IN ${index + 1}" },
                muted = muteIn.getOrElse(index) { false },
                levelDb = gainIn.getOrElse(index) { 0 }
            )
        }

        val networkInChannels = (0 until layout.networkIn).map { index ->
            val channelIndex = layout.analogIn + index
            Channel(
                id = "in:$channelIndex",
                name = networkInNames.getOrElse(index) { "NETWORK IN ${index + 1}" },
                muted = muteIn.getOrElse(channelIndex) { false },
                levelDb = gainIn.getOrElse(channelIndex) { 0 }
            )
        }

        val usbInOffset = layout.analogIn + layout.networkIn
        // USB channels always get default names.
        val usbInChannels = (0 until layout.usbIn).map { index ->
            val channelIndex = usbInOffset + index
            Channel(
                id = "in:$channelIndex",
                name = "USB IN ${index + 1}",
                muted = muteIn.getOrElse(channelIndex) { false },
                levelDb = gainIn.getOrElse(channelIndex) { 0 }
            )
        }

        val analogOutChannels = (0 until layout.analogOut).map { index ->
            Channel(
                id = "out:$index",
                name = analogOutNames.getOrElse(index) { "ANALOG OUT ${index + 1}" },
                muted = muteOut.getOrElse(index) { false },
                levelDb = gainOut.getOrElse(index) { 0 }
            )
        }

        val networkOutChannels = (0 until layout.networkOut).map { index ->
            val channelIndex = layout.analogOut + index
            Channel(
                id = "out:$channelIndex",
                name = networkOutNames.getOrElse(index) { "NETWORK OUT ${index + 1}" },
                muted = muteOut.getOrElse(channelIndex) { false },
                levelDb = gainOut.getOrElse(channelIndex) { 0 }
            )
        }

        val usbOutOffset = layout.analogOut + layout.networkOut
        val usbOutChannels = (0 until layout.usbOut).map { index ->
            val channelIndex = usbOutOffset + index
            Channel(
                id = "out:$channelIndex",
                name = "USB OUT ${index + 1}",
                muted = muteOut.getOrElse(channelIndex) { false },
                levelDb = gainOut.getOrElse(channelIndex) { 0 }
            )
        }

        // Sections are ordered analog in, analog out, network in, network out, USB in, USB out;
        // empty ones are skipped.
        return buildList {
            if (analogInChannels.isNotEmpty()) {
                add(DeviceSection(id = "analog-in", title = "ANALOG IN", channels = analogInChannels))
            }
            if (analogOutChannels.isNotEmpty()) {
                add(DeviceSection(id = "analog-out", title = "ANALOG OUT", channels = analogOutChannels))
            }
            if (networkInChannels.isNotEmpty()) {
                add(DeviceSection(id = "network-in", title = "NETWORK IN", channels = networkInChannels))
            }
            if (networkOutChannels.isNotEmpty()) {
                add(DeviceSection(id = "network-out", title = "NETWORK OUT", channels = networkOutChannels))
            }
            if (usbInChannels.isNotEmpty()) {
                add(DeviceSection(id = "usb-in", title = "USB IN", channels = usbInChannels))
            }
            if (usbOutChannels.isNotEmpty()) {
                add(DeviceSection(id = "usb-out", title = "USB OUT", channels = usbOutChannels))
            }
        }
    }

    private fun DeviceRuntime.buildGenericSections(): List<DeviceSection> {
        // Counts come from the discovery packet alone, so values beyond phyChNumRx plus chNumRx
        // are not shown.
        val analogInChannels = (0 until discovery.phyChNumRx).map { index ->
            Channel(
                id = "in:$index",
                name = analogInNames.getOrElse(index) {
                    "ANALOG IN ${index + 1}"
                },
                muted = muteIn.getOrElse(index) { false },
                levelDb = gainIn.getOrElse(index) { 0 }
            )
        }
        val networkInChannels = (0 until discovery.chNumRx).map { index ->
            val channelIndex = discovery.phyChNumRx + index
            Channel(
                id = "in:$channelIndex",
                name = networkInNames.getOrElse(index) {
                    "NETWORK IN ${index + 1}"
                },
                muted = muteIn.getOrElse(channelIndex) { false },
                levelDb = gainIn.getOrElse(channelIndex) { 0 }
            )
        }
        val analogOutChannels = (0 until discovery.phyChNumTx).map { index ->
            Channel(
                id = "out:$index",
                name = analogOutNames.getOrElse(index) {
                    "ANALOG OUT ${index + 1}"
                },
                muted = muteOut.getOrElse(index) { false },
                levelDb = gainOut.getOrElse(index) { 0 }
            )
        }
        val networkOutChannels = (0 until discovery.chNumTx).map { index ->
            val channelIndex = discovery.phyChNumTx + index
            Channel(
                id = "out:$channelIndex",
                name = networkOutNames.getOrElse(index) {
                    "NETWORK OUT ${index + 1}"
                },
                muted = muteOut.getOrElse(channelIndex) { false },
                levelDb = gainOut.getOrElse(channelIndex) { 0 }
            )
        }

        return buildList {
            if (analogInChannels.isNotEmpty()) {
                add(DeviceSection(id = "analog-in", title = "ANALOG IN", channels = analogInChannels))
            }
            if (analogOutChannels.isNotEmpty()) {
                add(DeviceSection(id = "analog-out", title = "ANALOG OUT", channels = analogOutChannels))
            }
            if (networkInChannels.isNotEmpty()) {
                add(DeviceSection(id = "network-in", title = "NETWORK IN", channels = networkInChannels))
            }
            if (networkOutChannels.isNotEmpty()) {
                add(DeviceSection(id = "network-out", title = "NETWORK OUT", channels = networkOutChannels))
            }
        }
    }

    // Mutes or unmutes every physical input, then every physical output; stops at the first failed reply.
    private suspend fun setAllVsndPhyMute(
        ip: String,
        inputCount: Int,
        outputCount: Int,
        target: Boolean
    ): Boolean {
        // Commands go one at a time, inputs before outputs.
        for (index in 0 until inputCount) {
            val result = commandClient.request(ip, 9995, CommandPayloads.setPhyMuteRx(index, target))
            // Channels already changed stay changed when a later one fails, and the caller then
            // leaves the cache untouched.
            if (result !is UdpCommandResult.Success || !JsonProtocolParser.parseResult(result.raw)) {
                return false
            }
        }
        for (index in 0 until outputCount) {
            val result = commandClient.request(ip, 9995, CommandPayloads.setPhyMuteTx(index, target))
            if (result !is UdpCommandResult.Success || !JsonProtocolParser.parseResult(result.raw)) {
                return false
            }
        }
        return true
    }

    // Channel ids have the form "in:<index>" or "out:<index>".
    private fun parseChannelId(channelId: String): ChannelRef? {
        // "in:3" gives input 3, and "out:0" gives output 0. "in:x", "left:1" and "in:1:2" all give
        // null.
        val parts = channelId.split(":")
        if (parts.size != 2) {
            return null
        }
        val zeroBasedIndex = parts[1].toIntOrNull() ?: return null
        return when (parts[0]) {
            "in" -> ChannelRef(isInput = true, index = zeroBasedIndex)
            "out" -> ChannelRef(isInput = false, index = zeroBasedIndex)
            else -> null
        }
    }

    private fun DeviceRuntime.controlAddressOrIp(): String {
        // Commands go to the resolved control address when there is one, otherwise to the IP from
        // the last discovery packet.
        return controlAddress ?: discovery.ip
    }

    private fun expectedChannelCount(runtime: DeviceRuntime, isInput: Boolean): Int {
        // A fixed layout's totals win over the counts in the discovery packet.
        val fixedLayout = modelFixedLayoutFor(runtime.discovery.model)
        if (fixedLayout != null) {
            return if (isInput) fixedLayout.totalIn else fixedLayout.totalOut
        }
        return when (modelPolicyFor(runtime.discovery.model).controlPath) {
            ModelControlPath.VSND_PHY_9995 ->
                if (isInput) runtime.discovery.phyChNumRx else runtime.discovery.phyChNumTx
            ModelControlPath.GENERIC_8999 ->
                if (isInput) {
                    // The generic path addresses analog and network channels in one list:
                    // phyChNumRx 2 plus chNumRx 8 gives 10 inputs.
                    runtime.discovery.phyChNumRx + runtime.discovery.chNumRx
                } else {
                    runtime.discovery.phyChNumTx + runtime.discovery.chNumTx
                }
            // DISCOVER_ONLY models have no controllable channels.
            ModelControlPath.DISCOVER_ONLY -> 0
        }
    }

    private fun List<Boolean>.padToSize(size: Int): List<Boolean> {
        // A size of 0 or less gives an empty list, whatever the input.
        if (size <= 0) {
            return emptyList()
        }
        if (this.size >= size) {
            // Longer lists are trimmed and shorter ones padded with false: [true] to size 3 gives
            // [true, false, false].
            return take(size)
        }
        return this + List(size - this.size) { false }
    }

    /**
     * Nested value types used by the repository to track channel names, channel references,
     * device runtime state and DMX 1616p control details.
     */
    private data class ChannelNames(
        val analogIn: List<String>,
        val analogOut: List<String>,
        val networkIn: List<String>,
        val networkOut: List<String>,
    )

    /**
     * index is the 0-based position in the combined input or output list.
     */
    private data class ChannelRef(
        val isInput: Boolean,
        val index: Int
    )

    /**
     * Replaced through copy, never changed in place. The gain and mute lists use the same combined
     * indices as the "in:"/"out:" channel ids, and lastSeenMs is wall-clock time for the 12 s
     * offline rule.
     */
    internal data class DeviceRuntime(
        val discovery: DiscoveryPacket,
        val lastSeenMs: Long,
        val status: DeviceStatus,
        val expanded: Boolean = false,
        val displayName: String,
        val controlAddress: String? = null,
        val displayIp: String,
        val gainIn: List<Int> = emptyList(),
        val gainOut: List<Int> = emptyList(),
        val muteIn: List<Boolean> = emptyList(),
        val muteOut: List<Boolean> = emptyList(),
        val analogInNames: List<String> = emptyList(),
        val analogOutNames: List<String> = emptyList(),
        val networkInNames: List<String> = emptyList(),
        val networkOutNames: List<String> = emptyList(),
        val namesLoaded: Boolean = false
    )

    /**
     * All-blank fields with a time stamp mark a cached probe miss.
     */
    private data class Dmx1616pControlInfo(
        val displayName: String,
        val controlAddress: String,
        val controlIp: String,
        val resolvedAtMs: Long
    )

    private enum class ScanFamily {
        DMX_1616,
        DMX_1616P,
        DEXON_DSC,
        DEXON_PRESENCE
    }

    private data class OperationResult(
        val success: Boolean,
        val ip: String? = null
    )

    /**
     * value is already clamped to -60..12 by setGain.
     */
    private data class GainCommand(
        val deviceId: String,
        val isInput: Boolean,
        val index: Int,
        val value: Int
    )

    /**
     * Lets fetchSnapshot return the four batch lists from one when expression and destructure them
     * in order.
     */
    private data class Quad<T>(
        val first: T,
        val second: T,
        val third: T,
        val fourth: T
    )

    /**
     * hostnameSuffix is lower case so it can be compared with the device id suffix, and
     * controlName is the hostname part before the first '-'.
     */
    private data class ParsedDmx1616pReply(
        val boardModel: String,
        val hostname: String,
        val controlName: String,
        val hostnameSuffix: String,
        val replyIps: List<String>
    )

}
